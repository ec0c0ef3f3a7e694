/*
 * Builds an android Notification through a builder that records options and, at build time, hands
 * them to one of four implementations chosen once from the running SDK level. Some setters write
 * straight into the Notification the builder owns, while others sit in builder fields until build
 * reads them. Only the Jelly Bean path passes on actions and a big text, inbox or big picture
 * style; the older paths read a smaller subset. Style and builder keep a two-way link that
 * setStyle and setBuilder maintain together.
 */
package com.calravik.retail.android.internal.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationCompat {

  public static class NotificationBuilder {
    Context             context;
    /**
     * Created in the constructor and changed in place by setSmallIcon, setTicker, setDefaults and
     * setAutoCancel; every implementation starts from this object, and LegacyImpl returns this
     * very instance.
     */
    Notification        notification;
    CharSequence        contentInfo;
    PendingIntent       contentIntent;
    RemoteViews         remoteViews;
    PendingIntent       deleteIntent;
    CharSequence        text;
    CharSequence        title;
    Bitmap              largeIcon;
    int                 number;
    boolean             progressIndeterminate;
    int                 progressMax;
    int                 progress;
    CharSequence        subText;
    boolean             usesChronometer;
    int                 priority;
    /**
     * Starts empty; among the implementations here only JellyBeanImpl reads it.
     */
    ArrayList<Action>   actions;
    Style               style;


    public NotificationBuilder(Context context) {
      this.actions = new ArrayList<>();

      // A fresh Notification per builder, so each build path receives one object already carrying
      // the icon, ticker, defaults and flags.
      notification = new Notification();
      this.context = context;

      // Set defaults to match the defaults of a Notification
      notification.when = System.currentTimeMillis();
      notification.audioStreamType = -1; // Notification.AUDIO_STREAM_DEFAULT, gone from the SDK
      priority = 0;
    }

    /**
     * Set the small icon to use in the notification layouts.
     */
    public final NotificationBuilder setSmallIcon(int icon) {
      notification.icon = icon;
      return this;
    }

    public final NotificationBuilder setTitle(CharSequence title) {
      this.title = title;
      return this;
    }

    public final NotificationBuilder setText(CharSequence text) {
      this.text = text;
      return this;
    }

    /** Supply a {@link PendingIntent} to send when the notification is clicked. */
    public final NotificationBuilder setContentIntent(PendingIntent intent) {
      contentIntent = intent;
      return this;
    }

    public final NotificationBuilder setTicker(CharSequence tickerText) {
      notification.tickerText = tickerText;
      return this;
    }

    /**
     * Setting this flag will make it so the notification is automatically canceled when the user
     * clicks it in the panel.
     */
    public final NotificationBuilder setAutoCancel() {
      // Only ORs in FLAG_AUTO_CANCEL; nothing in this builder clears that flag again.
      enableAutoCancel();
      return this;
    }


    public final NotificationBuilder setDefaults(int defaults) {
      notification.defaults = defaults;
      // DEFAULT_LIGHTS also needs FLAG_SHOW_LIGHTS. The defaults value is replaced on each call,
      // but the lights flag is only ever ORed in, so a later call without DEFAULT_LIGHTS leaves it
      // set.
      if ((defaults & Notification.DEFAULT_LIGHTS) != 0) {
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
      }
      return this;
    }


    /**
     * Setting this flag will make it so the notification automatically cancels itself when it's
     * view is clicked on in the Notification drawer
     */
    private void enableAutoCancel() {
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    /** Sets the style and links it back to this builder. */
    public final NotificationBuilder setStyle(Style style) {
      // The identity check ends the mutual recursion: builder.setStyle(s) stores s and calls
      // s.setBuilder(builder), which stores builder and calls builder.setStyle(s) again; that
      // inner call finds style already equal to s and returns.
      if(this.style != style) {
        this.style = style;
        if (this.style != null) {
          this.style.setBuilder(this);
        }
      }
      return this;
    }


    /**
     * Combine all of the options that have been set into a {@link Notification}.
     */
    public final Notification build() {
      // impl is fixed by the static initializer, so the path taken depends on the device's SDK
      // level, not on which options were set.
      return impl.build(this);
    }
  }


  /**
   * Base class for large-format notification styles.
   *
   */
  public static abstract class Style {
    NotificationBuilder builder;
    CharSequence        title;
    CharSequence        summary;
    boolean             showSummary = false;

    public Style() {
    }


    public final void setBuilder(NotificationBuilder builder) {
      // Same guard as setStyle; passing null clears only this side of the link.
      if (this.builder != builder) {
        this.builder = builder;
        if (this.builder != null) {
          this.builder.setStyle(this);
        }
      }
    }
  }


  /**
   * Helper class for generating large-format notifications that include a lot of text.
   */
  public static class BigTextStyle extends Style {

    CharSequence bigText;

    public BigTextStyle() {
    }
    /** Overrides ContentText in the big form of the template. */
    public final BigTextStyle setBigText(CharSequence cs) {
      bigText = cs;
      return this;
    }

    /**
     * Sets showSummary with a null summary, so on the Jelly Bean path setSummaryText is called
     * with null instead of being skipped.
     */
    public final BigTextStyle clearSummary() {
      super.summary = null;
      super.showSummary = true;
      return this;
    }

  }

  /**
   * Helper class for generating large-format notifications that include a large image.
   *
   */
  public static class BigPictureStyle extends Style {

    Bitmap bigPicture;

    public BigPictureStyle() {
    }

  }

  /**
   * Helper class for generating large-format notifications that include a list of strings.
   */
  public static class InboxStyle extends Style {
    /**
     * On the Jelly Bean path each entry becomes one addLine call, in list order.
     */
    ArrayList<CharSequence> lines = new ArrayList<>();


    public InboxStyle() {

    }
  }

  interface NotificationImpl {
    Notification build(NotificationBuilder builder);
  }

  /**
   * Plain holder; JellyBeanImpl passes each action's icon, title and intent to addAction in list
   * order.
   */
  public static class Action {
    public int             icon;
    public CharSequence    title;
    public PendingIntent   intent;
  }

  static class HoneycombImpl implements NotificationImpl {
    public final Notification build(NotificationBuilder builder) {
      // Passes only the base content fields; progress, chronometer, priority, subText, actions and
      // style are ignored on this path.
      return HoneycombNotificationBuilder.build(builder.context, builder.notification, builder.title, builder.text,
        builder.contentInfo, builder.remoteViews, builder.number, builder.contentIntent,
        builder.deleteIntent, builder.largeIcon);
    }
  }

  static class IceCreamImpl implements NotificationImpl {
    public final Notification build(NotificationBuilder builder) {
      // Adds the progress values to the Honeycomb set; chronometer, priority, subText, actions and
      // style are still ignored.
      return IceCreamSandwichNotificationBuilder.build(builder.context, builder.notification, builder.title, builder.text,
        builder.contentInfo, builder.remoteViews, builder.number, builder.contentIntent, builder.deleteIntent,
        builder.largeIcon, builder.progressMax, builder.progress, builder.progressIndeterminate);
    }
  }

  static class JellyBeanImpl implements NotificationImpl {
    public final Notification build(NotificationBuilder builder) {
      PlatformNotificationBuilder platformNotificationBuilder =
          new PlatformNotificationBuilder(builder.context, builder.notification, builder.title,
              builder.text, builder.contentInfo, builder.remoteViews, builder.number, builder.contentIntent,
              builder.deleteIntent, builder.largeIcon, builder.progressMax, builder.progress,
              builder.progressIndeterminate, builder.usesChronometer, builder.priority, builder.subText);

      for(Action action : builder.actions) {
        platformNotificationBuilder.addAction(action.icon, action.title, action.intent);
      }

      if (builder.style != null) {
        // At most one style is applied, picked by concrete type; a Style subclass other than these
        // three is ignored.
        if (builder.style instanceof  BigTextStyle) {
          BigTextStyle bts = ((BigTextStyle) builder.style);
          platformNotificationBuilder.setBigTextStyle(bts.title, bts.showSummary, bts.summary, bts.bigText);
        }
        else if (builder.style instanceof InboxStyle) {
          InboxStyle is = ((InboxStyle) builder.style);
          platformNotificationBuilder.setInboxStyle(is.title, is.showSummary, is.summary, is.lines);
        }
        else if (builder.style instanceof BigPictureStyle) {
          BigPictureStyle bps = ((BigPictureStyle) builder.style);
          platformNotificationBuilder.setBigPictureStyle(bps.title, bps.showSummary, bps.summary, bps.bigPicture);
        }
      }

      return platformNotificationBuilder.build();
    }
  }

  static class LegacyImpl implements NotificationImpl {
    public final Notification build(NotificationBuilder builder) {
      Notification n = builder.notification;
      // Oldest path: only title, text and content intent reach the layout through
      // setLatestEventInfo. Any positive priority sets FLAG_HIGH_PRIORITY, while zero or negative
      // leaves the flags as they are.
      n.setLatestEventInfo(builder.context, builder.title, builder.text, builder.contentIntent);
      if (builder.priority > 0) {
        n.flags |= Notification.FLAG_HIGH_PRIORITY;
      }
      return n;
    }
  }

  private static NotificationImpl impl;
  static {
    // Checked newest first so each device gets the most capable implementation its SDK allows; for
    // example SDK 15 fails the Jelly Bean test (16) but passes Ice Cream Sandwich (14) and takes
    // IceCreamImpl.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      impl = new JellyBeanImpl();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      impl = new IceCreamImpl();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      impl = new HoneycombImpl();
    } else {
      impl = new LegacyImpl();
    }
  }
}
