/*
 * Runs the chat screen. connect takes a ConnectionHandler, starts its socket writer, builds an
 * AudioRecorder that feeds the writer pipe and an AudioPlayer that drains the player pipe on its
 * own thread, then starts a 100 ms loop that swings two meter needles: left for the local
 * microphone level, right for the remote level. prepareRecorder, startRecorder and setTransmitting
 * do nothing until connect has created the recorder. In premium walkie-talkie mode the microphone
 * button sends only while it is held. Disconnect stops the connection and reports to the host
 * activity, which must implement DisconnectListener.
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

import common.DisconnectListener;

/**
 * Manage Recording, Playing and Displaying of data for the Chat Screen.
 */
public class ChatFragment extends Fragment {

    private AudioRecorder recorder;
    private AudioPlayer player = null;
    private Handler handler = null;
    private View view;
    /**
     * Last levels drawn, so each tick turns a needle only by the change.
     */
    private float previousLeftLevel = 0;
    private float previousRightLevel = 0;
    /**
     * Needle angles in degrees, returned and kept by rotateNeedle.
     */
    private float leftAngle = 0;
    private float rightAngle = 0;
    private ConnectionHandler connection;
    private ImageButton microphoneButton;
    boolean premium;

    private Runnable meterUpdater = new Runnable() {
        public void run() {
            float mic = 0;

            if (recorder != null) {
                // Levels are divided by 10 and capped at 140, so a needle turns at most 140
                // degrees. A level of 900 gives 90.
                mic = recorder.getLevel() / 10f;
            }
            // connection is set by connect before this runnable is first posted.
            float player = (connection.getLevel() / 10f);

            //cap the levels
            if (mic > 140) {
                mic = 140;
            }
            if (player > 140) {
                player = 140;
            }

            float delta = (mic -previousLeftLevel);
            leftAngle = rotateNeedle((ImageView) view.findViewById(R.id.amp_meter_left), leftAngle, delta);
            previousLeftLevel = mic;

            delta = (player-previousRightLevel);
            rightAngle = rotateNeedle((ImageView) view.findViewById(R.id.amp_meter_right), rightAngle, delta);
            previousRightLevel = player;

            //set our next update in 100 ms
            handler.postDelayed(this, 100);
        }
    };

    private DisconnectListener listener;

    private float rotateNeedle(ImageView needle, float last, float delta) {
        // The angle is wrapped into 0 to 360 before the delta is added. For example, -10 becomes
        // 350, and a delta of 5 then animates from 350 to 355.
        if (last < 0) {
            last += 360;
        } else if (last >= 360) {
            last -= 360;
        }

        last += delta;


        AnimationSet set = new AnimationSet(true);

        // to change image rotation, you have to provide an angle from where about where you wish the image to rotate to how much degrees and then the pivot point of rotation.
        Animation animation = new RotateAnimation(last - delta,
                last,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.86f);
        // Fill-after holds the needle at the end angle, since a view animation does not rotate the
        // view itself. The pivot is at the centre horizontally and 0.86 of the image's height.
        animation.setFillAfter(true);
        set.addAnimation(animation);

        set.setDuration(100);
        set.setFillAfter(true);

        needle.startAnimation(set);

        // The caller must store the returned angle as the start of the next rotation.
        return last;

    }

    private void notifyDisconnect() {
        // getTag identifies this fragment to the host.
        listener.onFragmentExit(getTag());
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host activity cannot receive disconnect
            // reports.
            listener = (DisconnectListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getSimpleName() + " must implement the suicide listener to use this fragment", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.fragment_chat, container, false);

        premium = getArguments().getBoolean("PREMIUM_COPY");
        boolean walkey = getArguments().getBoolean("WALKEY_TALKEY");


        microphoneButton = (ImageButton) view.findViewById(R.id.microphone_off);
        microphoneButton.setBackgroundColor(Color.BLACK);
        // Only premium with walkie-talkie gets push-to-talk: press enables sending, release or
        // cancel disables it. The recorder may still be null here, so this first call does nothing
        // and connect repeats it.
        if(premium && walkey){

            setTransmitting(false);

            microphoneButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        microphoneButton.setBackgroundColor(Color.BLUE);
                        setTransmitting(true);
                        return true;
                    }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                        microphoneButton.setBackgroundColor(Color.BLACK);
                        setTransmitting(false);
                        return true;
                    }else{
                        return false;
                    }
                }
            });
        }else{
            // Otherwise touches are not consumed, and sending stays at the recorder's default,
            // which is enabled.
            microphoneButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }

        //set up the handler
        handler = new Handler();

        View disconnectButton = view.findViewById(R.id.button2);

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Before connect there is nothing to disconnect, so no dialog is shown.
                if (connection != null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
                    alertDialog.setTitle(getString(R.string.disconnect_hdr));
                    alertDialog.setMessage(getString(R.string.disconnect_msg));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Diconnect", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            connection.stop();
                            notifyDisconnect();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Not now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        return view;
    }

    public void stopRecorder() {
        try {
            if (recorder != null) {
                recorder.stop();
                // player is stopped only when a recorder exists. A null player throws here, and
                // the catch below still lets the meter loop be removed.
                player.stop();
            }
        } catch (NullPointerException e) {
            //ignored, the meter updates are stopped below
        } finally {
            if (handler != null) {
                // Removing the callback ends the self-reposting meter loop.
                handler.removeCallbacks(meterUpdater);
            }
        }
    }

    public void prepareRecorder(){
        if(recorder != null) {
            recorder.prepareRecorder();
        }
    }

    public void connect(ConnectionHandler conn) {

        connection = conn;

        try {
            connection.startWriter();
            // The handshake's latency value becomes the recorder's time base for the packet
            // header.
            recorder = new AudioRecorder(getActivity(), connection.getWriterPipeOut(), connection.getLatency(), connection.getSampleRate());
            player = new AudioPlayer(getActivity(), connection.getPlayerPipeIn(), connection.getSampleRate());

            boolean walkey = getArguments().getBoolean("WALKEY_TALKEY");
            if(premium && walkey) {
                // Applied again now that a recorder exists, so push-to-talk starts with sending
                // off.
                setTransmitting(false);
            }

            new Thread(player).start();

        } catch (IllegalArgumentException e) {
            // A failure while building the audio objects is only logged, and the meters still
            // start below.
            e.printStackTrace();
        }



        // Both needles are turned back 70 degrees before the level updates begin.
        leftAngle = rotateNeedle((ImageView) view.findViewById(R.id.amp_meter_left), leftAngle, -70);
        rightAngle = rotateNeedle((ImageView) view.findViewById(R.id.amp_meter_right), rightAngle, -70);

        //update our levels every 0.1s
        handler.postDelayed(meterUpdater, 100);
    }

    //start recording, if a recorder exists
    public void startRecorder() {
        if(recorder != null){
            recorder.start();
        }
    }

    /**
     * Pauses or Resumes sending the microphone data, if possible.
     */
    public void setTransmitting(boolean transmitting) {

        if (recorder != null) {
            recorder.setSendEnabled(transmitting);
        }
    }

}
