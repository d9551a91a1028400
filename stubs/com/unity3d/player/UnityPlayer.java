// Stand-in for the Unity engine's player (the engine itself is not part of this project).
// It is an empty view, and UnitySendMessage prints each message and keeps it for tests and the
// example to read, where the engine would hand it to the named game object.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** Each message sent, as "object.method(message)". */
    public static final List<String> messages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnityPlayer: " + line);
        messages.add(line);
    }
}
