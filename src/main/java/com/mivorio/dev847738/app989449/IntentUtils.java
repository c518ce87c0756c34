package com.mivorio.dev847738.app989449;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts the intents that open links, phone numbers, email addresses and places in other apps,
 * and the app's own "mivorio:" links (mivorio://ClassName opens that section).
 */
public final class IntentUtils {
    static final String APP_SCHEME = "mivorio";

    private IntentUtils() {
    }

    /** True for the app's own links, which open one of its sections. */
    public static boolean isLocal(String url) {
        return APP_SCHEME.equals(Uri.parse(url).getScheme());
    }

    /** Opens a link in the app that handles it; throws when no app can. */
    public static void openUrl(Context context, String url) throws ActivityNotFoundException {
        context.startActivity(newTask(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    /** Opens the section an app link names; false when no section of the app has that name. */
    public static boolean launchFallback(Context context, String url) {
        String name = Uri.parse(url).getHost();
        for (String className : context.getResources().getStringArray(R.array.activity_000_classes)) {
            if (name != null && className.endsWith("." + name)) {
                context.startActivity(newTask(context, new Intent().setClassName(context, className)));
                return true;
            }
        }
        return false;
    }

    /**
     * The messaging app's compose intent for an sms: or smsto: link (scheme): to the link's
     * recipients, with the text of its body= field as the message.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            intent.putExtra("sms_body", Uri.parse("?" + parts[1]).getQueryParameter("body"));
        }
        return intent;
    }

    public static void dial(Context context, String phone) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)),
                R.string.dialer_not_available);
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent, R.string.no_email_clients_configured);
    }

    /** Shows a place given as "latitude,longitude", with a label, in a maps app. */
    public static void openMap(Context context, String coordinates, String label) {
        Uri uri = Uri.parse("geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + label + ")"));
        start(context, new Intent(Intent.ACTION_VIEW, uri), R.string.no_app_found_to_open_map_location);
    }

    /** Looks up a postal address in a maps app; the label names it when the app shows it. */
    public static void openAddress(Context context, String address, String label) {
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address + " (" + label + ")"));
        start(context, new Intent(Intent.ACTION_VIEW, uri), R.string.no_app_found_to_open_map_location);
    }

    private static void start(Context context, Intent intent, int notFoundMessage) {
        try {
            context.startActivity(newTask(context, intent));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, notFoundMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private static Intent newTask(Context context, Intent intent) {
        return context instanceof Activity ? intent : intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
