package com.jaldelor.hookt;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.provider.UserColumns;

import java.io.ByteArrayOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * Steps shared by the profile, meaction and photo tests: what a person sees or a camera hands over.
 */
final class SignedInStart {

    private SignedInStart() {
    }

    /** The last intent with that action the app sent to another app. */
    static Intent toOtherApp(SystemDriver system, String action) {
        for (int i = system.otherApps.size() - 1; i >= 0; i--) {
            if (action.equals(system.otherApps.get(i).getAction())) {
                return system.otherApps.get(i);
            }
        }
        throw new AssertionError("no " + action + " among " + system.otherApps);
    }

    /** The text view showing the text on the activity, or null. */
    static View shown(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The list row (feed item) that shows the text, or null. */
    static View row(Activity activity, String text) {
        View row = shown(activity, text);
        while (row != null && !(row.getParent() instanceof ListView)) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        return row;
    }

    /** Taps a list row as a person would. */
    static void tap(View row) {
        final ListView list = (ListView) row.getParent();
        final int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The signed-in user's own row in the user table. */
    static ContentValues selfRow() {
        final Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UserColumns.CONTENT_URI, null,
                UserColumns.ID + "=?", new String[] {AccountProvider.userId()}, null);
        try {
            final ContentValues row = new ContentValues();
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, row);
            }
            return row;
        } finally {
            c.close();
        }
    }

    /** A small JPEG picture, as a camera or the gallery has it. */
    static byte[] jpeg() {
        final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
