/*
 * Shows a short toast using the application context; it has to be called on a thread with a
 * Looper, such as the main thread.
 */
package com.dordavex.gameintro.view;

import android.widget.Toast;

import com.dordavex.gameintro.MyApplication;

public class MyToast {
    public static void show(String msg) {
        Toast.makeText(MyApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
