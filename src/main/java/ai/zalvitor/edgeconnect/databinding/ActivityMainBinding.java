/*
 * Binds the main screen's layout to typed fields so callers reach each view without repeated
 * lookups. Both inflate overloads build the layout and pass its root to bind, which finds every
 * required child by id and hands them to the private constructor, or throws naming the first one
 * absent. The root must be a LinearLayout, because bind casts it, and every field is set once and
 * never reassigned.
 */
package ai.zalvitor.edgeconnect.databinding;

import ai.zalvitor.edgeconnect.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; it is the same object bind received, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appTitle;

  @NonNull
  public final TextView bottomStatus;

  @NonNull
  public final TextView dataDetail;

  @NonNull
  public final TextView dataStatus;

  /**
   * fixItButton and pairHelpButton are Buttons and logScroll is a ScrollView, while the rest are
   * TextViews; if a view's type in the layout differs from its field here, the assignment in bind
   * throws ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final Button fixItButton;

  @NonNull
  public final TextView heartRate;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final TextView logStats;

  @NonNull
  public final TextView logView;

  @NonNull
  public final Button pairHelpButton;

  @NonNull
  public final TextView relayDetail;

  @NonNull
  public final TextView relayStatus;

  @NonNull
  public final TextView spo2;

  @NonNull
  public final TextView uploadCount;

  @NonNull
  public final TextView uploadDetail;

  @NonNull
  public final TextView watchDetail;

  @NonNull
  public final TextView watchStatus;

  /**
   * Private so that instances come only from bind, which has already checked every view for null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView appTitle,
      @NonNull TextView bottomStatus, @NonNull TextView dataDetail, @NonNull TextView dataStatus,
      @NonNull Button fixItButton, @NonNull TextView heartRate, @NonNull ScrollView logScroll,
      @NonNull TextView logStats, @NonNull TextView logView, @NonNull Button pairHelpButton,
      @NonNull TextView relayDetail, @NonNull TextView relayStatus, @NonNull TextView spo2,
      @NonNull TextView uploadCount, @NonNull TextView uploadDetail, @NonNull TextView watchDetail,
      @NonNull TextView watchStatus) {
    this.rootView = rootView;
    this.appTitle = appTitle;
    this.bottomStatus = bottomStatus;
    this.dataDetail = dataDetail;
    this.dataStatus = dataStatus;
    this.fixItButton = fixItButton;
    this.heartRate = heartRate;
    this.logScroll = logScroll;
    this.logStats = logStats;
    this.logView = logView;
    this.pairHelpButton = pairHelpButton;
    this.relayDetail = relayDetail;
    this.relayStatus = relayStatus;
    this.spo2 = spo2;
    this.uploadCount = uploadCount;
    this.uploadDetail = uploadDetail;
    this.watchDetail = watchDetail;
    this.watchStatus = watchStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand with no parent and no attaching, so the caller must place the returned root itself,
   * for instance through setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always false here and done by hand below, because inflating with attachToRoot
    // true would return the parent rather than the layout's own root, and bind needs that root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Passing attachToParent true with a null parent reaches addView on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block on the first missing view, keeping its id for the error.
    int id;
    // Lookups run in field order and stop at the first failure, so only one id is ever reported;
    // if both spo2 and watchStatus were absent, the message would name spo2.
    missingId: {
      id = R.id.appTitle;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.bottomStatus;
      TextView bottomStatus = ViewBindings.findChildViewById(rootView, id);
      if (bottomStatus == null) {
        break missingId;
      }

      id = R.id.dataDetail;
      TextView dataDetail = ViewBindings.findChildViewById(rootView, id);
      if (dataDetail == null) {
        break missingId;
      }

      id = R.id.dataStatus;
      TextView dataStatus = ViewBindings.findChildViewById(rootView, id);
      if (dataStatus == null) {
        break missingId;
      }

      id = R.id.fixItButton;
      Button fixItButton = ViewBindings.findChildViewById(rootView, id);
      if (fixItButton == null) {
        break missingId;
      }

      id = R.id.heartRate;
      TextView heartRate = ViewBindings.findChildViewById(rootView, id);
      if (heartRate == null) {
        break missingId;
      }

      id = R.id.logScroll;
      ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = R.id.logStats;
      TextView logStats = ViewBindings.findChildViewById(rootView, id);
      if (logStats == null) {
        break missingId;
      }

      id = R.id.logView;
      TextView logView = ViewBindings.findChildViewById(rootView, id);
      if (logView == null) {
        break missingId;
      }

      id = R.id.pairHelpButton;
      Button pairHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (pairHelpButton == null) {
        break missingId;
      }

      id = R.id.relayDetail;
      TextView relayDetail = ViewBindings.findChildViewById(rootView, id);
      if (relayDetail == null) {
        break missingId;
      }

      id = R.id.relayStatus;
      TextView relayStatus = ViewBindings.findChildViewById(rootView, id);
      if (relayStatus == null) {
        break missingId;
      }

      id = R.id.spo2;
      TextView spo2 = ViewBindings.findChildViewById(rootView, id);
      if (spo2 == null) {
        break missingId;
      }

      id = R.id.uploadCount;
      TextView uploadCount = ViewBindings.findChildViewById(rootView, id);
      if (uploadCount == null) {
        break missingId;
      }

      id = R.id.uploadDetail;
      TextView uploadDetail = ViewBindings.findChildViewById(rootView, id);
      if (uploadDetail == null) {
        break missingId;
      }

      id = R.id.watchDetail;
      TextView watchDetail = ViewBindings.findChildViewById(rootView, id);
      if (watchDetail == null) {
        break missingId;
      }

      id = R.id.watchStatus;
      TextView watchStatus = ViewBindings.findChildViewById(rootView, id);
      if (watchStatus == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups succeed; the cast still throws ClassCastException
      // if the layout's root is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, appTitle, bottomStatus, dataDetail,
          dataStatus, fixItButton, heartRate, logScroll, logStats, logView, pairHelpButton,
          relayDetail, relayStatus, spo2, uploadCount, uploadDetail, watchDetail, watchStatus);
    }
    // getResourceName returns the package:type/entry form, so the message reads, for example,
    // "Missing required view with ID: ai.zalvitor.edgeconnect:id/spo2".
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null; a caller that must survive an incomplete layout has to catch this
    // exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
