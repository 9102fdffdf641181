/*
 * Receives the alarm broadcast built by Rappels.intention and passes its extras to
 * Rappels.montrer, using 0 when the id or start time is missing.
 */
package com.evvilix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Déclenché par AlarmManager : montre la notification du rappel. */
public class RappelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        Rappels.montrer(c, i.getIntExtra("id", 0), i.getStringExtra("titre"),
                i.getStringExtra("texte"), i.getStringExtra("url"),
                i.getLongExtra("debut", 0));
    }
}
