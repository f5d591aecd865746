/*
 * Runs the screen for an established audio link. Once a ConnectionHandler is handed in, it wires a
 * recorder into the handler's writer pipe and starts a player on its own thread reading the
 * handler's player pipe. A main-thread Handler then polls the local microphone level and the
 * handler's incoming level every 100 ms, and turns each needle by the change since the previous
 * poll. In premium walkie-talkie mode the mic button sends audio only while it is held.
 * setChatManager must come after onCreateView, because it uses the inflated view, the arguments
 * and the Handler; close stops the audio and the polling.
 */
package com.weltavex.stereomicrophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import common.AudioInitException;
import common.DisconnectListener;

/**
 * Fragment for an active connection: streams microphone audio out, plays the
 * incoming audio and shows both levels on two needle meters.
 */
public class WiFiChatFragment extends Fragment {
    protected static final String TAG = "crosstalk";
    private ConnectionHandler chatManager;
    private View view;

    private Handler myHandler = null;
    private AudioRecorder myMicrophone;
    /**
     * Last capped meter readings (level divided by 10, from 0 to 140), kept so each poll rotates
     * the needle by the difference rather than to an absolute angle.
     */
    private float amplitudeLeft = 0;
    private float amplitudeRight = 0;
    /**
     * Current needle angles as returned by rotateNeedle, passed back in as the start angle of the
     * next animation.
     */
    private float fromDegreesLeft = 0;
    private float fromDegreesRight = 0;

    private AudioPlayer myAudioPlayer = null;

    boolean isPremium;
    private ImageButton mic;
    private DisconnectListener suicideListener;

    public interface MessageTarget {
        Handler getHandler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        isPremium = getArguments().getBoolean("PREMIUM_COPY");
        boolean isWalkey = getArguments().getBoolean("WALKEY_TALKEY");

        mic = ((ImageButton) view.findViewById(R.id.microphone_off));
        mic.setBackgroundColor(Color.BLACK);

        // Push-to-talk applies only when both flags are set, and sending starts disabled; here the
        // call does nothing if no recorder exists yet, so setChatManager repeats it.
        if (isPremium && isWalkey){
            toggleTalk(false);
            mic.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning true for ACTION_DOWN makes the view deliver the later UP or
                    // CANCEL, so a cancelled gesture also stops sending.
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        mic.setBackgroundColor(Color.BLUE);
                        toggleTalk(true);
                        return true; }
                    else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                        mic.setBackgroundColor(Color.BLACK);
                        toggleTalk(false);
                        return true; }
                    return false;}
            });
        }
        else{ //this puppy don't talk!
            mic.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) { return false; } });
        }

        // This handler and the runnable will just manipulate the
        // animation for the amplitude graph; won't involve any
        // microphone or data I/O
        myHandler = new Handler();

        // Quit handler
        View quitButton = view.findViewById(R.id.button2);
        quitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Without a connection the button does nothing; confirming stops the connection
                // first and then reports this fragment's tag to the host.
                if (chatManager != null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
                    alertDialog.setTitle(getString(R.string.disconnect_hdr));
                    alertDialog.setMessage(getString(R.string.disconnect_msg));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Diconnect",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                chatManager.stop();
                                notifyDisconnect();
                            }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Not now",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                    });
                    alertDialog.show();
                }
            }
        });

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DisconnectListener, or attaching fails with a
        // RuntimeException naming the activity.
        try { suicideListener = (DisconnectListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getSimpleName()
            + " must implement the suicide listener to use this fragment", e); }
    }

	private void notifyDisconnect() {
        // The tag tells the host which fragment is leaving; the listener is set in onAttach.
        suicideListener.onFragmentExit(this.getTag());
    }

	public void setChatManager(ConnectionHandler obj) {
        chatManager = obj;
        // The writer is started before the recorder is built over its output pipe. If a
        // constructor throws IllegalArgumentException, the rest of the block is skipped, yet the
        // needles and the polling below still start.
        try {
        	chatManager.startWriter();
        	myMicrophone = new AudioRecorder(getActivity(), chatManager.getWriterPipeOut(),
                    chatManager.getLatency(), chatManager.getSampleRate());
        	myAudioPlayer = new AudioPlayer(getActivity(),
        						chatManager.getPlayerPipeIn(), chatManager.getSampleRate());

            boolean isWalkey = getArguments().getBoolean("WALKEY_TALKEY");
            if (isPremium && isWalkey) { toggleTalk(false); } //start chat talk-disabled

        	new Thread(myAudioPlayer).start();
        } catch (IllegalArgumentException e) { e.printStackTrace(); }
        // Both needles start at 0 and swing back 70 degrees, so a zero reading sits at -70 and the
        // 140 cap lands at +70, a 140-degree sweep.
        fromDegreesLeft = rotateNeedle((ImageView)view.findViewById(R.id.amp_meter_left), fromDegreesLeft, -70);
        fromDegreesRight = rotateNeedle((ImageView)view.findViewById(R.id.amp_meter_right), fromDegreesRight, -70);

        // The first poll runs after 100 ms, and each run then schedules the next.
        myHandler.postDelayed(UpdateRecordLevel, 100);
    }

    public void initMicrophone() throws IllegalArgumentException, AudioInitException {
        // Does nothing while no recorder exists, that is before setChatManager or after its
        // constructor failed.
        if (myMicrophone != null) myMicrophone.prepareRecorder();
    }

    public void startMicrophone() throws IllegalArgumentException {
        if (myMicrophone != null)  myMicrophone.start();
    }

    public void toggleTalk(boolean isTalking) {
        if (myMicrophone != null) myMicrophone.setSendEnabled(isTalking);
    }

    /* Stops the microphone and the audio player and halts the
     * level meter updates.
     */
    public void close() {
        try {
        	// The player is stopped only when a recorder exists, and a NullPointerException here
        	// is swallowed; the finally block always cancels pending polls.
        	if (myMicrophone != null) {
        	    myMicrophone.stop();
        	    myAudioPlayer.stop();
        	}
        } catch (NullPointerException e) {
            // TODO: Proper exception handling
        } finally {
            if (myHandler != null) myHandler.removeCallbacks(UpdateRecordLevel);
        }
    }


    private Runnable UpdateRecordLevel = new Runnable() {
        public void run() {
            float percentage_left, percentage_right;

            // Raw levels are divided by 10 to get degrees, so a raw 500 gives 50; the right meter
            // reads the connection's level, and chatManager must already be set.
            if (myMicrophone != null) percentage_left =
                (myMicrophone.getLevel() / 10f);
            else percentage_left = 0;
            percentage_right = (chatManager.getLevel()/ 10f);

            // Cap the readings at the end of the meter scale
            if (percentage_left > 140) percentage_left = 140f;
            if (percentage_right > 140) percentage_right = 140f;

            // Rotate each needle by the change since the last reading
            float toRotateByLeft = percentage_left - amplitudeLeft;
            fromDegreesLeft = rotateNeedle((ImageView)view.findViewById(R.id.amp_meter_left), fromDegreesLeft, toRotateByLeft);
            amplitudeLeft = percentage_left;

            float toRotateByRight = percentage_right - amplitudeRight;
            fromDegreesRight = rotateNeedle((ImageView)view.findViewById(R.id.amp_meter_right), fromDegreesRight, toRotateByRight);
            amplitudeRight = percentage_right;

            // Re-posting keeps the 100 ms loop alive until close removes the callback.
            myHandler.postDelayed(UpdateRecordLevel, 100);
        }
    };

    /**
     * function rotate the needle
     * @param needleImageView the needle to animate
     * @param fromDegrees the current angle of the needle
     * @param toDegrees the angle to rotate by
     * @return so that in the next iteration, the new fromDegrees  value can be passed
     */
    private float rotateNeedle(ImageView needleImageView, float fromDegrees, float toDegrees) {
        // Brings the start angle into 0 to 360 with a single step, so -70 becomes 290; the
        // returned end angle is not normalized, so 290 plus 30 returns 320.
        if (fromDegrees < 0) fromDegrees += 360; //only check for negative and then 360 rotation
        else if (fromDegrees >= 360) fromDegrees -= 360;
        toDegrees = fromDegrees + toDegrees;

        AnimationSet animationSet = new AnimationSet(true);
        // The pivot is the horizontal centre, 86% of the way down the image. The 100 ms duration
        // matches the poll interval, and fill-after keeps the needle at its end angle between
        // polls.
        Animation needleAnim = new RotateAnimation(fromDegrees, toDegrees,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.86f);

        needleAnim.setFillAfter(true);
        animationSet.addAnimation(needleAnim);
        animationSet.setDuration(100);
        animationSet.setFillAfter(true);
        needleImageView.startAnimation(animationSet);
        return toDegrees;
    }
}
