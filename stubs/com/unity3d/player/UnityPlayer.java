// Stand-in for the Unity engine's UnityPlayer, which hosts the library in a Unity game. It is not
// rebuilt here: UnitySendMessage only prints the message it would hand to the game object.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String objectName, String methodName, String message) {
        System.out.println("UnitySendMessage " + objectName + "." + methodName + ": " + message);
    }
}
