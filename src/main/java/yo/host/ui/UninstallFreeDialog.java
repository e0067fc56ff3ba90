/*
 * When a free edition of the app is reported installed, asks the user to remove it and offers a
 * single button that opens the system uninstall prompt for it.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import rs.lib.locale.Localization;
import yo.host.model.edition.EditionInfo;

public class UninstallFreeDialog {
    public static void show(final Activity activity) {
        if (EditionInfo.isFreeEditionInstalled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = Localization.get("Uninstall \"YoWindow Free\"");
            // The dialog can't be cancelled and has no other button, so the user can leave it only
            // through the uninstall action.
            builder.setMessage(Localization.get("You have both Full and Free editions of YoWindow installed.") + "\n" + Localization.get("Please, uninstall YoWindow Free, to avoid the confusion.")).setCancelable(false).setTitle(title).setPositiveButton(Localization.get("Uninstall \"YoWindow Free\""), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // ACTION_DELETE with a package: URI opens the system uninstall prompt for
                    // yo.app.free. The current activity then finishes, whether or not the user
                    // confirms.
                    activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null)));
                    activity.finish();
                }
            });
            builder.create().show();
        }
    }
}
