/*
 * Runs a background service that asks a remote endpoint for a push message about every ten seconds
 * and shows each message it receives as a system notification. onCreate schedules the runnable on
 * the handler. Each run reschedules itself and then calls getData, which subscribes to getHttpData
 * and handles the result on the main thread. getHttpData reloads the properties asset and posts a
 * form request on an IO thread, turning a reply with Result true into one PushMessage.
 * sendNotification then builds a notification whose tap opens PushMessageActivity with the message
 * type and article id. The manager field is set in onCreate, which runs before the first poll is
 * due.
 */
package com.dordavex.gameintro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.PushMessageActivity;
import com.dordavex.gameintro.model.PushMessage;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PushSmsService extends Service {

    /**
     * Created with the service and tied to the thread that builds it; the polling runnable is
     * posted to and runs on this handler.
     */
    private Handler handler = new Handler();

    /**
     * The same id is passed to every notify call, so a new push message replaces the notification
     * already shown instead of adding a second one.
     */
    private int messageNotificationID = 1;

    private NotificationManager manager;

    private Notification notification;
    private boolean flag = true;
    /**
     * Poll interval in milliseconds: 1000 * 10 = 10,000, i.e. ten seconds between runs and before
     * the first run.
     */
    private int TIME = 1000 * 10;
    /**
     * Static, so all instances share it; it is loaded again from the asset on each request and
     * supplies the agent value sent as ver.
     */
    static Properties properties = new Properties();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only through
        // startService.
        return null;
    }

    @Override
    public void onCreate() {
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        super.onCreate();
        // The first poll runs TIME ms after creation, not at once; after that the runnable keeps
        // re-posting itself.
        handler.postDelayed(runnable, TIME);
    }

    @Override
    public void onDestroy() {
        flag = false;
        // The runnable re-posts itself on every run, so removing its pending callback is what ends
        // the polling loop for this instance.
        handler.removeCallbacks(runnable);
        super.onDestroy();
        // Restarts the service when it is destroyed; the new instance polls in its place
        Intent localIntent = new Intent();
        localIntent.setClass(this, PushSmsService.class);
        this.startService(localIntent);
    }


    // Polls for push messages every TIME milliseconds
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The next run is queued before the request is made, so an exception from getData
                // does not stop polling; the catch below only logs it.
                handler.postDelayed(this, TIME);
                getData();
                System.out.println("send...");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Builds and posts one notification: the ticker carries the message text, the title carries
     * its title, and the content text is the current time formatted by StringUtils.formatDate. The
     * custom RemoteViews from getRemoteViews is set as the notification's content.
     */
    private void sendNotification(PushMessage pushmessage) {

        NotificationCompat.Builder builder;

        int smallIconId = R.drawable.notification_icon;
        CharSequence tickerText = pushmessage.message;
        CharSequence contentTitle = pushmessage.title;
        CharSequence contentText = StringUtils.formatDate(System.currentTimeMillis());
        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(getApplicationContext(), PushMessageActivity.class);
        Bundle bundle = new Bundle();
        notificationIntent.putExtra("type", pushmessage.type);
        notificationIntent.putExtra("article_id", pushmessage.tid);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping the notification opens the latest message's type and article id.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker(tickerText)
                .setWhen(when)
                .setContentTitle(contentTitle)
                .setContentText(contentText).setSmallIcon(smallIconId)
                .setContentIntent(contentIntent).setContent(getRemoteViews(pushmessage));
        // Stored in a field, but each call builds a new notification and overwrites the previous
        // one.
        notification = builder.build();

        manager.notify(messageNotificationID, notification);
    }

    /**
     * Fills the custom notification layout with the message title, the message text and the
     * current time in the same format as the standard content text.
     */
    private RemoteViews getRemoteViews(PushMessage pushmessage) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        contentView.setTextViewText(R.id.title_tv, pushmessage.title);
        contentView.setTextViewText(R.id.content_tv, pushmessage.message);
        contentView.setTextViewText(R.id.time_tv, StringUtils.formatDate(System.currentTimeMillis()));
        return contentView;
    }

    /**
     * observeOn moves result handling to the main thread, so sendNotification runs there. A failed
     * request or a Result false reply is only logged, and no notification is shown.
     */
    private void getData() {


        getHttpData().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PushMessage>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(PushMessage pushmessage) {
                        sendNotification(pushmessage);
                    }
                });

    }

    /**
     * Nothing is sent until something subscribes, and subscribeOn(io) runs the blocking syncPost
     * off the main thread. Each subscription emits at most one PushMessage and then completes, or
     * it ends with a single error.
     */
    private static Observable<PushMessage> getHttpData() {
        return Observable.create(new Observable.OnSubscribe<PushMessage>() {
            @Override
            public void call(final Subscriber<? super PushMessage> subscriber) {
                final HashMap<String, String> params = new HashMap<>();

                // If the asset cannot be opened, the error is logged and the request is still
                // sent. It then uses whatever agent value properties kept from an earlier load, or
                // null if there was none.
                try (InputStream in = MyApplication.getContext().getAssets()
                        .open("dordavex.properties")) {
                    properties.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                params.put("ver",properties.getProperty("agent"));
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", "" + System.currentTimeMillis());
                params.put("version", CONFIG.VERSION);
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("type", "1");

                HttpClient.getInstance().syncPost("http://service.gamebox.example/Common/Message/PushMsg",
                        StringUtils.buildRequestParams(params),
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, org.apache.http.Header[] headers,
                                    JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // The reply must contain a boolean Result and a string Msg,
                                    // and a successful reply must also contain a Data object. A
                                    // missing key throws JSONException, which is passed on as
                                    // onError.
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    if (result) {
                                        JSONObject jsonObject = response.getJSONObject("Data");

                                        PushMessage pushmessage = PushMessage.parseJson(jsonObject);
                                        subscriber.onNext(pushmessage);

                                        subscriber.onCompleted();
                                    } else {
                                        // When Result is false, the server's Msg becomes the error
                                        // message.
                                        subscriber.onError(new Throwable(msg));
                                    }

                                } catch (JSONException e) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, org.apache.http.Header[] headers,
                                    java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                // Both failure overloads pass the throwable on, so network errors
                                // and bodies that are not JSON end the stream with onError.
                                subscriber.onError(throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, org.apache.http.Header[] headers,
                                    String responseString, java.lang.Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                subscriber.onError(throwable);
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }

}
