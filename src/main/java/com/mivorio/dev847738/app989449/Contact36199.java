/*
 * Builds a contact screen from string resources. onCreate reads up to four phones, an email, a
 * website, an address and a description, shows only the rows whose string is non-empty, and makes
 * each row open a dialer, email, URL or map through IntentUtils when clicked. Separators appear
 * only between groups that both have content. onToolbarSwatchReady later tints the row icons, and
 * the add-contact menu item reads the same resources again to fill a contacts insert intent. A
 * banner is loaded into contentAdLayout on create and again on delayed ad load.
 */
package com.mivorio.dev847738.app989449;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact36199 extends MivorioActivity {
  /**
   * Static, so every instance of this screen shares it; isParentReachable passes it this activity
   * and the fixed key "material".
   */
  private static ParentChecker reachabilityChecker = new ParentChecker();
  private MenuItem addContactItem;
  /**
   * Starts as white, and onCreate replaces it only while it is still white, so any non-white value
   * set earlier is kept.
   */
  int toolbarColor = Color.WHITE;
  private int reservedIndex = -1;

  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Contact36199_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.contact_us_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (toolbarColor == Color.WHITE) {
      toolbarColor = AudioLabelFormatter.resolveId(this, getClass().getName());
    }

    setToolbarTitle(R.string.Contact36199_activity_title);

    // An empty title leaves the title view as the layout defines it; otherwise the text is set and
    // the view is made visible.
    String title = getString(R.string.Contact36199_title);
    if (!title.equals("")) {
      TextView titleView = (TextView) findViewById(R.id.title);
      if (titleView != null) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
      }
    }

    final String phone1 = getString(R.string.Contact36199_phone1);
    // Each has-flag is computed once and reused later for icon visibility, separators and the
    // description separator, so they must stay in step with the strings they test.
    boolean hasPhone1 = phone1.equals("") ? false : true;

    final String phone2 = getString(R.string.Contact36199_phone2);
    boolean hasPhone2 = phone2.equals("") ? false : true;

    final String phone3 = getString(R.string.Contact36199_phone3);
    boolean hasPhone3 = phone3.equals("") ? false : true;

    final String phone4 = getString(R.string.Contact36199_phone4);
    boolean hasPhone4 = phone4.equals("") ? false : true;

    final String email = getString(R.string.Contact36199_email);
    boolean hasEmail = email.equals("") ? false : true;

    final String website = getString(R.string.Contact36199_website_url);
    boolean hasWebsite = website.equals("") ? false : true;

    final String address = getString(R.string.Contact36199_address_text);
    boolean hasAddress = address.equals("") ? false : true;

    // Captured for the address click listener, which uses the screen title as the map label when
    // it is non-empty.
    final String title2 = title;
    final String description = getString(R.string.Contact36199_description);
    boolean hasDescription = description.equals("") ? false : true;

    if (hasPhone1) {
      RelativeLayout phone1Layout = (RelativeLayout) findViewById(R.id.phone1Layout);
      TextView phone1View = (TextView) findViewById(R.id.phone1);
      TextView phone1LabelView = (TextView) findViewById(R.id.phone1Label);
      findViewById(R.id.phone1Icon);
      if (phone1Layout != null) {
        phone1Layout.setVisibility(View.VISIBLE);
        if (phone1View != null) {
          phone1View.setText(phone1);
        }
        String label = getString(R.string.Contact36199_phone1_label);
        if (phone1LabelView != null) {
          phone1LabelView.setText(label);
        }
        phone1Layout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            IntentUtils.dial(Contact36199.this, phone1);
          }
        });
      }
    }
    if (hasPhone2) {
      RelativeLayout phone2Layout = (RelativeLayout) findViewById(R.id.phone2Layout);
      TextView phone2View = (TextView) findViewById(R.id.phone2);
      TextView phone2LabelView = (TextView) findViewById(R.id.phone2Label);
      ImageView phone2Icon = (ImageView) findViewById(R.id.phone2Icon);
      if (phone2Layout != null) {
        phone2Layout.setVisibility(View.VISIBLE);
        if (phone2View != null) {
          phone2View.setText(phone2);
        }
        String label = getString(R.string.Contact36199_phone2_label);
        if (phone2LabelView != null) {
          phone2LabelView.setText(label);
        }
        // Only the first present phone row turns its icon on, and phone1's icon is left as the
        // layout defines it. For example, with phone2 and phone3 set, phone2 shows its icon and
        // phone3 does not.
        if (phone2Icon != null) {
          if (!hasPhone1) {
            phone2Icon.setVisibility(View.VISIBLE);
          }
        }
        phone2Layout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            IntentUtils.dial(Contact36199.this, phone2);
          }
        });
      }
    }
    if (hasPhone3) {
      RelativeLayout phone3Layout = (RelativeLayout) findViewById(R.id.phone3Layout);
      TextView phone3View = (TextView) findViewById(R.id.phone3);
      TextView phone3LabelView = (TextView) findViewById(R.id.phone3Label);
      ImageView phone3Icon = (ImageView) findViewById(R.id.phone3Icon);
      if (phone3Layout != null) {
        phone3Layout.setVisibility(View.VISIBLE);
        if (phone3View != null) {
          phone3View.setText(phone3);
        }
        String label = getString(R.string.Contact36199_phone3_label);
        if (phone3LabelView != null) {
          phone3LabelView.setText(label);
        }
        if (phone3Icon != null) {
          // phone3 shows its icon only when neither earlier phone exists.
          if (!hasPhone1 && !hasPhone2) {
            phone3Icon.setVisibility(View.VISIBLE);
          }
        }
        phone3Layout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            IntentUtils.dial(Contact36199.this, phone3);
          }
        });
      }
    }
    if (hasPhone4) {
      RelativeLayout phone4Layout = (RelativeLayout) findViewById(R.id.phone4Layout);
      TextView phone4View = (TextView) findViewById(R.id.phone4);
      TextView phone4LabelView = (TextView) findViewById(R.id.phone4Label);
      ImageView phone4Icon = (ImageView) findViewById(R.id.phone4Icon);
      if (phone4Layout != null) {
        phone4Layout.setVisibility(View.VISIBLE);
        if (phone4View != null) {
          phone4View.setText(phone4);
        }
        String label = getString(R.string.Contact36199_phone4_label);
        if (phone4LabelView != null) {
          phone4LabelView.setText(label);
        }
        if (phone4Icon != null) {
          // phone4 shows its icon only when it is the sole phone.
          if (!hasPhone1 && !hasPhone2 && !hasPhone3) {
            phone4Icon.setVisibility(View.VISIBLE);
          }
        }
        phone4Layout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            IntentUtils.dial(Contact36199.this, phone4);
          }
        });
      }
    }
    // The phone separator needs at least one phone and at least one of email, website or address.
    // The description does not count here, so phone1 plus a description alone leaves it hidden.
    if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4) && (hasEmail
        || hasWebsite || hasAddress) ) {
      View phoneSeparator = findViewById(R.id.phoneSeparator);
      if (phoneSeparator != null) {
        phoneSeparator.setVisibility(View.VISIBLE);
      }
    }
    if (hasEmail) {
      RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.emailLayout);
      TextView emailView = (TextView) findViewById(R.id.email);
      findViewById(R.id.emailIcon);
      if (emailLayout != null) {
        emailLayout.setVisibility(View.VISIBLE);
        if (emailView != null) {
          emailView.setText(email);
        }
        final String email2 = email;
        emailLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            IntentUtils.sendEmail(Contact36199.this, email2, "", "");
          }
        });
        // The email separator appears only when a website or address row follows it.
        if (hasWebsite || hasAddress) {
          View emailSeparator = findViewById(R.id.emailSeparator);
          if (emailSeparator != null) {
            emailSeparator.setVisibility(View.VISIBLE);
          }
        }
      }
    }
    if (hasWebsite) {
      RelativeLayout websiteLayout = (RelativeLayout) findViewById(R.id.websiteLayout);
      TextView websiteView = (TextView) findViewById(R.id.website);
      findViewById(R.id.websiteIcon);
      if (websiteLayout != null) {
        websiteLayout.setVisibility(View.VISIBLE);
        if (websiteView != null) {
          websiteView.setText(website);
        }
        final String website2 = website;
        websiteLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // If no app can handle the URL, a short toast is shown instead of letting
            // ActivityNotFoundException end the activity.
            try {
              IntentUtils.openUrl(Contact36199.this, website2);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(Contact36199.this,
                  R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
          }
        });
        // The website separator appears only when the address row follows it.
        if (hasAddress) {
          View websiteSeparator = findViewById(R.id.websiteSeparator);
          if (websiteSeparator != null) {
            websiteSeparator.setVisibility(View.VISIBLE);
          }
        }
      }
    }
    if (hasAddress) {
      RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.addressLayout);
      TextView addressView = (TextView) findViewById(R.id.addressText);
      findViewById(R.id.addressIcon);
      if (addressLayout != null) {
        addressLayout.setVisibility(View.VISIBLE);
        if (addressView != null) {
          // The address string is treated as HTML for display. Click handlers strip it to plain
          // text with the same Html.fromHtml call.
          addressView.setText(Html.fromHtml(address));
        }
        final String address2 = address;
        String coordinates = getString(R.string.Contact36199_address_coordinates);
        final String coordinates2 = coordinates;
        addressLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The map label is the screen title when it is non-empty, otherwise the plain text of
            // the address.
            String mapLabel = address2;
            if (title2.equals("")) {
              mapLabel = Html.fromHtml(address2).toString();
            } else {
              mapLabel = title2;
            }
            // Non-empty coordinates take priority. The address text is sent to openAddress only
            // when no coordinates are configured.
            if (!coordinates2.equals("")) {
              IntentUtils.openMap(Contact36199.this, coordinates2, mapLabel);
            } else {
              IntentUtils.openAddress(Contact36199.this, Html.fromHtml(address2).toString(),
                  mapLabel);
            }
          }
        });
      }
    }
    if (hasDescription) {
      TextView descriptionView = (TextView) findViewById(R.id.description);
      View descriptionSeparator = findViewById(R.id.descriptionSeparator);
      // The description separator shows only if any contact row above it was made visible.
      if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress)
          && (descriptionSeparator != null)) {
        descriptionSeparator.setVisibility(View.VISIBLE);
      }
      if (descriptionView != null) {
        descriptionView.setVisibility(View.VISIBLE);
        descriptionView.setText(Html.fromHtml(description));
      }
    }

    // The banner goes into contentAdLayout once the content has been laid out. onDelayedAdLoad
    // repeats the same call.
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onToolbarSwatchReady (int primaryColor, int secondaryColor) {
    // A primary color of zero leaves every icon untinted. Otherwise all seven icons are tinted,
    // whether or not their rows are visible. SRC_IN keeps each icon's shape and alpha but replaces
    // its colors with primaryColor.
    if (primaryColor != 0) {
      ImageView ci = (ImageView) findViewById(R.id.phone1Icon);
      if (ci != null) {
        ci.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ci = (ImageView) findViewById(R.id.phone2Icon);
      if (ci != null) {
        ci.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ci = (ImageView) findViewById(R.id.phone3Icon);
      if (ci != null) {
        ci.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ci = (ImageView) findViewById(R.id.phone4Icon);
      if (ci != null) {
        ci.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ci = (ImageView) findViewById(R.id.emailIcon);
      if (ci != null) {
        ci.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ci = (ImageView) findViewById(R.id.websiteIcon);
      if (ci != null) {
        ci.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ci = (ImageView) findViewById(R.id.addressIcon);
      if (ci != null) {
        ci.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  @Override
  protected boolean isToolbarEnabled () {
    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Runs after the superclass handling and loads the same banner slot that onCreate fills.
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Advances through the contacts insert phone slots: "" goes to PHONE, then SECONDARY_PHONE, then
   * TERTIARY_PHONE. After that it stays on TERTIARY_PHONE, so a fourth number would overwrite the
   * third. The phoneCount guard in onOptionsItemSelected exists to prevent this.
   */
  private static String nextPhoneKey(String lastPhoneKey) {
    if (lastPhoneKey.equals("")) {
      return ContactsContract.Intents.Insert.PHONE;
    }

    if (lastPhoneKey.equals(ContactsContract.Intents.Insert.PHONE)) {
      return ContactsContract.Intents.Insert.SECONDARY_PHONE;
    }

    if (lastPhoneKey.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE)) {
      return ContactsContract.Intents.Insert.TERTIARY_PHONE;
    }

    return ContactsContract.Intents.Insert.TERTIARY_PHONE;
  }

  /**
   * Mirrors nextPhoneKey step for step. Both must be advanced together for every added number so
   * that each number and its type land in the same slot.
   */
  private static String nextPhoneTypeKey(String lastPhoneTypeKey) {
    if (lastPhoneTypeKey.equals("")) {
      return ContactsContract.Intents.Insert.PHONE_TYPE;
    }

    if (lastPhoneTypeKey.equals(ContactsContract.Intents.Insert.PHONE_TYPE)) {
      return ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
    }

    if (lastPhoneTypeKey.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE)) {
      return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
    }

    return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
  }

  /**
   * Matches the label against the localized work, home, mobile and fax strings, with fax mapping
   * to TYPE_FAX_WORK. An empty label defaults to TYPE_WORK. Any other label returns 0, which tells
   * the caller to pass the raw label text as the type instead.
   */
  private int phoneLabelToType(String label) {
    if (label.equals(getString(R.string.contact_us_phone_label_work))) {
      return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
    } else if (label.equals(getString(R.string.contact_us_phone_label_home))) {
      return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
    } else if (label.equals(getString(R.string.contact_us_phone_label_mobile))) {
      return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    } else if (label.equals(getString(R.string.contact_us_phone_label_fax))) {
      return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
    }

    if (label.equals("")) {
      return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
    }

    return 0;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Contact";
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.contact_us_options_menu, menu);

    // Keeps a reference to the add-contact item after inflating the options menu.
    addContactItem = menu.findItem(R.id.add_contact);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int selected = item.getItemId();
    switch (selected) {
      // Builds the insert intent from the string resources directly rather than from the views, so
      // it works regardless of what is displayed.
      case R.id.add_contact:
        int phoneCount = 0;
        String label;
        String phoneKey = "";
        String phoneTypeKey = "";
        // ACTION with Contacts.CONTENT_URI opens the contacts app's new-contact screen prefilled
        // from the extras below.
        Intent intent =
            new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);

        String name = getString(R.string.Contact36199_activity_title);
        // The activity title fills both the name and company fields. If it is empty, neither is
        // set.
        if (!name.equals("")) {
          intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
          intent.putExtra(ContactsContract.Intents.Insert.COMPANY, name);
        }

        String phone1 = getString(R.string.Contact36199_phone1);
        if (!phone1.equals("")) {
          label = getString(R.string.Contact36199_phone1_label);
          // Slots are assigned only to present numbers. For example, with phone1 empty and phone2
          // and phone3 set, phone2 goes to PHONE and phone3 to SECONDARY_PHONE.
          phoneKey = nextPhoneKey(phoneKey);
          phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
          phoneCount++;

          intent.putExtra(phoneKey, phone1);
          // A recognized label is stored as an integer type. Otherwise the label text itself is
          // stored under the same type key.
          int labelType = phoneLabelToType(label);
          if (labelType != 0) {
            intent.putExtra(phoneTypeKey, labelType);
          } else {
            intent.putExtra(phoneTypeKey, label);
          }
        }
        String phone2 = getString(R.string.Contact36199_phone2);
        if (!phone2.equals("")) {
          label = getString(R.string.Contact36199_phone2_label);
          phoneKey = nextPhoneKey(phoneKey);
          phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
          phoneCount++;

          intent.putExtra(phoneKey, phone2);
          int labelType = phoneLabelToType(label);
          if (labelType != 0) {
            intent.putExtra(phoneTypeKey, labelType);
          } else {
            intent.putExtra(phoneTypeKey, label);
          }
        }
        String phone3 = getString(R.string.Contact36199_phone3);
        if (!phone3.equals("")) {
          label = getString(R.string.Contact36199_phone3_label);
          phoneKey = nextPhoneKey(phoneKey);
          phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
          phoneCount++;

          intent.putExtra(phoneKey, phone3);
          int labelType = phoneLabelToType(label);
          if (labelType != 0) {
            intent.putExtra(phoneTypeKey, labelType);
          } else {
            intent.putExtra(phoneTypeKey, label);
          }
        }
        // phone4 takes the next free slot. For example, if phone1 is missing, phone4 becomes
        // TERTIARY_PHONE. phoneCount is not needed after this, so it is not incremented here.
        if (phoneCount < 3) {  // If 3 phones are already found, skip phone4.
          String phone4 = getString(R.string.Contact36199_phone4);
          if (!phone4.equals("")) {
            label = getString(R.string.Contact36199_phone4_label);
            phoneKey = nextPhoneKey(phoneKey);
            phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

            intent.putExtra(phoneKey, phone4);
            int labelType = phoneLabelToType(label);
            if (labelType != 0) {
              intent.putExtra(phoneTypeKey, labelType);
            } else {
              intent.putExtra(phoneTypeKey, label);
            }
          }
        }
        String email = getString(R.string.Contact36199_email);
        if (!email.equals("")) {
          // The email is always typed as a work address.
          intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
          intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
              ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }
        String address = getString(R.string.Contact36199_address_text);
        if (!address.equals("")) {
          // The postal extra gets the HTML-stripped address text, typed as a work address.
          intent.putExtra(ContactsContract.Intents.Insert.POSTAL,
              Html.fromHtml(address).toString());
          intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
              ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        }
        // If no contacts app can handle the insert action, a toast is shown instead.
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this,
              R.string.contacts_app_not_available,
              Toast.LENGTH_SHORT).show();
        }
        // Returning true marks the item as handled. Every other item falls through to the
        // superclass.
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
