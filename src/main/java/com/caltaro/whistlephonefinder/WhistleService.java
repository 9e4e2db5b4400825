/*
 * Runs as a sticky foreground service that listens to the microphone for a whistle and, on a hit,
 * plays a sound, vibrates and lights the camera torch, each as chosen by the start intent's
 * extras. onStartCommand loads settings, posts the ongoing notification, then either fires the
 * alarm once or starts detection. In screen-off mode, a screen receiver starts detection and call
 * watching when the screen goes off and stops both when it comes on. The call receiver pauses
 * detection while the phone rings and resumes it when the line is idle or off-hook. Recorder,
 * detector, vibrator and camera are static, so every instance shares them; onDestroy puts back the
 * volume read in onCreate.
 */
package com.caltaro.whistlephonefinder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.caltaro.whistlephonefinder.detection.AudioRecorder;
import com.caltaro.whistlephonefinder.detection.WhistleDetector;
import com.caltaro.whistlephonefinder.detection.WhistleListener;

import java.io.IOException;
import java.util.List;

public class WhistleService extends Service implements WhistleListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while a service object is
     * alive.
     */
    public static WhistleService instance = null;
    /**
     * Shared by hasFlash and the torch methods; it holds an open camera only while the torch is
     * lit, and cameraParams keeps the parameters of the last camera opened.
     */
    static Camera camera;
    static Parameters cameraParams;
    /**
     * Detection runs only while detector and recorder are set; startDetection builds both together
     * and stopDetection nulls both.
     */
    private static WhistleDetector detector;
    private static Vibrator vibrator;
    private static AudioRecorder recorder;
    Handler handler;
    MediaPlayer mediaPlayer;
    AudioManager audioManager;
    private boolean detectWhenScreenOff = false;
    private boolean playSound = true;
    private boolean flashlightOn = false;
    private boolean vibrateOn = false;
    private String soundUri = null;
    /**
     * When true, onStartCommand raises the alarm at once instead of starting detection.
     */
    boolean runOnce = false;
    boolean maxVolume = true;
    Notification notification = null;
    private BroadcastReceiver callReceiver = null;
    private BroadcastReceiver screenReceiver = null;
    Ringtone ringtone = null;
    /**
     * Integer.MIN_VALUE means no volume has been read yet, and onDestroy skips restoring while it
     * holds.
     */
    int savedVolume = Integer.MIN_VALUE;

    public WhistleService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerReceiverForCall(){
        // The null check stops a second registration when both the screen receiver and
        // onStartCommand ask for call watching.
        if(callReceiver==null) {
            // Set the filter
            IntentFilter filterPhone = new IntentFilter("android.intent.action.PHONE_STATE");

            // Instantiate the Broadcast receiver
            callReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    WhistleLog.info("Telephone=" + intent.getAction() + " extra="
                            + intent.getStringExtra("state"));

                    String state = intent.getStringExtra("state");
                    // Ringing stops recording and detection for the length of the call.
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        //ringing
                        stopDetection();
                    }
                    // Idle and off-hook both resume detection; startDetection does nothing when it
                    // is already running.
                    if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)
                            || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        //state after ringing
                        startDetection();
                    }
                }
            };

            // Register the receiver using the application context
            this.getApplicationContext().registerReceiver(callReceiver, filterPhone);
            WhistleLog.info("Telephone=started broadcast");
        }
    }

    private void unregisterReceiverForCall(){
        try {
            WhistleLog.info("Telephone=stoped broadcast");
            // The IllegalArgumentException thrown for a receiver that was never registered is
            // swallowed, so this can be called whether or not call watching is active.
            this.getApplicationContext().unregisterReceiver(callReceiver);
        }catch(IllegalArgumentException e){}
        callReceiver = null;
    }

    private void registerReceiverForScreen(){
        if(screenReceiver!=null) return;
        // Set the filter
        IntentFilter filterScreen = new IntentFilter();
        filterScreen.addAction(Intent.ACTION_SCREEN_ON);
        filterScreen.addAction(Intent.ACTION_SCREEN_OFF);

        // Instantiate the Broadcast receiver
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Screen off starts detection together with call watching; screen on stops both,
                // so the microphone is used only while the screen is dark.
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    startDetection();
                    registerReceiverForCall();
                }
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    stopDetection();
                    unregisterReceiverForCall();
                }
            }
        };
        // Register the receiver using the application context
        this.getApplicationContext().registerReceiver(screenReceiver, filterScreen);
    }

    /**
     * Called from onDestroy whenever loadSettings has registered the screen receiver.
     */
    private void unregisterReceiverForScreen(){
        try {
            this.getApplicationContext().unregisterReceiver(screenReceiver);
        }catch(IllegalArgumentException e){
            // An IllegalArgumentException means the receiver was not registered, so the field is
            // cleared.
            screenReceiver=null;
        }
    }

    /**
     * Reads the volume of the stream that onWhistleDetected raises (music on M and later, ring
     * before) before any settings are loaded, so onDestroy and VolumeRestorer have a value to put
     * back.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        // Published before any settings load so other code can reach the running service.
        instance = this;
        WhistleLog.info("Service created");
        audioManager =
                (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        savedVolume = audioManager.getStreamVolume(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING);
    }

    @Override
    public void onDestroy(){
        //restore volume
        if(playSound && audioManager!=null && savedVolume!=Integer.MIN_VALUE) {
            int stream = AudioManager.STREAM_RING;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                stream = AudioManager.STREAM_MUSIC;
            audioManager.setStreamVolume(stream, savedVolume, 0);
        }

        // flashlightOn is the setting, not the torch state, so the torch is switched off whenever
        // the setting is on.
        if(flashlightOn){
            turnOffFlashlight();
        }
        // Receivers go first so no screen or call broadcast can restart detection after it has
        // been stopped.
        if(screenReceiver!=null) unregisterReceiverForScreen();
        unregisterReceiverForCall();
        handler = null;
        cleanUp();
        // cleanUp has already stopped detection, so this call finds both fields null and only
        // logs.
        stopDetection();
        instance = null;
        WhistleLog.info("Service destroyed");

        super.onDestroy();
    }

    /**
     * Clear the reference to the mediaPlayer
     * And release the vibrator
     */
    synchronized public void cleanUp(){
        WhistleLog.info("Service cleanUp");
        // The same version split as loadSettings: a MediaPlayer from M on, a Ringtone before.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (mediaPlayer != null){
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer=null;
            }
        }
        else {
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        // Removes the ongoing notification along with the foreground state.
        stopForeground(true);
        stopDetection();
    }

    private void loadSettings(Bundle extras){
        // Defaults for absent keys match the field initialisers, so a bundle missing some keys
        // behaves like a fresh instance for those settings.
        detectWhenScreenOff = extras.getBoolean("WHISTLE_DETECT_WHEN_SCREEN_OFF", false);
        playSound = extras.getBoolean("WHISTLE_PLAY_SOUND", true);
        flashlightOn = extras.getBoolean("WHISTLE_TURN_ON_FLASHLIGHT", false);
        vibrateOn = extras.getBoolean("WHISTLE_VIBRATE", false);
        soundUri = extras.getString("WHISTLE_SOUND_URI");
        maxVolume = extras.getBoolean("WHISTLE_MAX_VOLUME", true);
        runOnce = extras.getBoolean("WHISTLE_RUN_ONE", false);
        // With no sound URI supplied, the default notification sound is used.
        if(soundUri==null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        if(playSound) {
            WhistleLog.info("Loading sound=" + soundUri);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

                // The previous player is released so that a repeated start replaces it rather than
                // keeping a second one.
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, Uri.parse(soundUri));
                // MediaPlayer.create returns null when the URI cannot be played, so the default
                // notification sound is tried; if that also fails the field stays null and
                // onWhistleDetected plays nothing.
                if (mediaPlayer == null)
                    mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            }else{
                if (ringtone != null) ringtone.stop();
                ringtone = RingtoneManager.getRingtone(this, Uri.parse(soundUri));
                // Same fallback as above for the Ringtone path.
                if (ringtone == null)
                    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }
        // onWhistleDetected vibrates only under this same flag, which is set together with the
        // vibrator.
        if(vibrateOn){
            vibrator =
                    (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        // In screen-off mode nothing is started here; the screen receiver starts detection when
        // the screen goes off.
        if(detectWhenScreenOff) registerReceiverForScreen();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent comes when the system restarts this sticky service; the fields then keep
        // their current values.
        if(intent!=null) {
            Bundle extras = intent.getExtras();
            if(extras!=null)loadSettings(extras);
        }

        // The service goes to the foreground before any listening or alarm starts.
        startForegroundNotification();

        if(runOnce){
            onWhistleDetected();
        }else{
            // Without screen-off mode, detection and call watching start right away.
            if(!detectWhenScreenOff){
                startDetection();
                registerReceiverForCall();
            }
        }
        WhistleLog.info("Service onStartCommand");
        return Service.START_STICKY;
    }

    private void startForegroundNotification() {

        // Before O there are no channels, so this id is used as given; from O on it is replaced by
        // the created channel's id.
        String NOTIFICATION_CHANNEL_ID = "miscellaneous";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //Create a new notification channel and add it to the system settings
            NOTIFICATION_CHANNEL_ID= createNotificationChannel();
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.notification_turn_off));


        Intent resultIntent = new Intent(this, LoadingActivity.class);
        // A distinct action keeps this PendingIntent from matching one built for the same activity
        // without it, such as the widget's, because PendingIntent matching compares actions but
        // not extras.
        resultIntent.setAction("whistle_intent_action_bug_fix");
        resultIntent.putExtra("turnOff.whistle", true);

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        builder.setOngoing(true);

        notification = builder.build();
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        // A fixed id means each start updates the same notification instead of adding another.
        int mNotificationId = 128;
        startForeground(mNotificationId, notification);
        WhistleLog.info("Starting notification="+mNotificationId);
    }

    private String createNotificationChannel(){

        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every start.
        NotificationChannel channel = new NotificationChannel("animal_channel", "Mouse Channel", NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        return channel.getId();
    }

    private int getNotificationIcon() {
        // From Lollipop on the white notification icon is used; earlier versions get the launcher
        // icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_notification : R.mipmap.ic_launcher;
    }


    private void startDetection(){
        WhistleLog.info("WHISTLE status: trying to start...");
        if(recorder==null && detector==null) {
            WhistleLog.info("WHISTLE status: started...");
            recorder = new AudioRecorder();
            recorder.start();

            // The detector reads from this recorder and reports hits back through
            // onWhistleDetected on this service.
            detector = new WhistleDetector(recorder);
            detector.setListener(this);
            detector.start();
        }
    }
    private void stopDetection(){
        WhistleLog.info("WHISTLE status: stoped...");
        if(recorder!=null){
            WhistleLog.info("WHISTLE status: stoped recording");
            // Both fields are nulled so the next startDetection can build a fresh pair.
            recorder.stopRecording();
            recorder=null;
        }
        if(detector!=null){
            WhistleLog.info("WHISTLE status: stoped detection");
            detector.stopDetecting();
            detector = null;
        }
    }

    /**
     * Waits until the sound has finished and then restores the saved volume.
     */
    public class VolumeRestorer extends Thread {
        /**
         * Polls playback in a loop, yielding between checks, then sets the same stream that
         * onWhistleDetected raised; any exception ends the thread without restoring.
         */
        public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        Thread.yield();
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                }else {
                    while (ringtone != null && ringtone.isPlaying()) {
                        Thread.yield();
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
                }
            } catch(Exception e){
            }
        }
    }

    @Override
    public void onWhistleDetected() {
        // Sound starts only when it is not already playing, so detections during playback neither
        // restart it nor raise the volume again.
        if(playSound){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    // Volume is raised before playback starts, and the restorer starts after it,
                    // so its wait loop sees the sound playing.
                    if (maxVolume) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    }
                    mediaPlayer.start();
                    if (maxVolume) {
                        new VolumeRestorer().start();
                    }
                }
            }
            else{
                if (ringtone != null && !ringtone.isPlaying()) {
                    if (maxVolume) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                    }
                    WhistleLog.info("Ringtone=Playing");
                    ringtone.play();
                    WhistleLog.info("Ringtone=Playing2");
                    if (maxVolume) {
                        new VolumeRestorer().start();
                    }
                }
            }
        }
        if(vibrateOn){
            // Each detection vibrates for 10000 ms, ten seconds.
            vibrator.vibrate(10000);
        }
        if(flashlightOn){
            // turnOnFlashlight reopens the camera on every detection.
            turnOnFlashlight();
        }
    }

    /**
     * Opens the camera only to read its flash modes and releases it before returning, so camera is
     * null afterwards; it returns false when the camera cannot be opened, and torch support means
     * FLASH_MODE_TORCH is in the list.
     */
    public static boolean hasFlash() {
        if (camera == null) {
            try {
                camera = Camera.open();
                cameraParams = camera.getParameters();
            }catch (RuntimeException e){
                return false;
            }
        }else{
            try{
                camera.reconnect();
            } catch(IOException e){}
        }
        List<String> flashModes = cameraParams.getSupportedFlashModes();
        boolean cameraFlashAvailable = (flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH));
        WhistleLog.info("Camera available: "+" "+cameraFlashAvailable);
        camera.release();
        camera=null;
        return cameraFlashAvailable;
    }

    public static void turnOnFlashlight(){
        // Any camera still held is released first so Camera.open can succeed.
        if (camera != null){
            camera.release();
            camera=null;
        }
        try {
            camera = Camera.open();
            cameraParams = camera.getParameters();
        }catch (RuntimeException e){
            return;
        }
        List<String> flashModes = cameraParams.getSupportedFlashModes();
        // Without torch support the camera stays open and held in the field until
        // turnOffFlashlight releases it.
        if(flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH)){
            cameraParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
            try {
                camera.setParameters(cameraParams);
                camera.startPreview();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // A SurfaceTexture with texture name 0 gives the preview a target without any
                    // visible view.
                    SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
                    try {
                        camera.setPreviewTexture(mPreviewTexture);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }catch(Exception e){
                // If setting the torch or starting the preview fails, the camera is released so it
                // is not held.
                camera.release();
                camera=null;
            }
        }
    }

    public static void turnOffFlashlight(){
        // With no camera held, one is opened just to switch the flash off.
        if (camera == null) {
            try {
                camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (RuntimeException e) {
                return;
            }
        }
        if(cameraParams!=null) {

            List<String> flashModes = cameraParams.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Parameters.FLASH_MODE_OFF)) {
                cameraParams.setFlashMode(Parameters.FLASH_MODE_OFF);
                try {
                    if (camera != null) {
                        camera.setParameters(cameraParams);
                        camera.stopPreview();
                        camera.release();
                    }
                } catch (Exception e) {
                }
            }
        }
        // The field is cleared whether or not flash-off was supported, so the next open starts
        // from nothing.
        camera=null;
    }



}
