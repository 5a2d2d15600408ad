/*
 * Inflates the main layout without a parent and looks up its five views by id once, keeping them
 * in final fields so callers reach them directly; getRoot returns the inflated FrameLayout.
 */
package com.velroto.online.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.velroto.online.R;

/**
 * View binding for res/layout/activity_main.xml, written as the Android Gradle plugin would
 * generate it (no Gradle build here to do so).
 */
public final class ActivityMainBinding {
  private final FrameLayout rootView;

  public final View navBackground;

  public final ProgressBar splashLoader;

  public final View statusBackground;

  public final SwipeRefreshLayout swipeRefreshLayout;

  public final WebView webView;

  private ActivityMainBinding(FrameLayout rootView) {
    this.rootView = rootView;
    this.navBackground = rootView.findViewById(R.id.navBackground);
    this.splashLoader = rootView.findViewById(R.id.splashLoader);
    this.statusBackground = rootView.findViewById(R.id.statusBackground);
    this.swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
    this.webView = rootView.findViewById(R.id.webView);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // A null parent with attachToRoot false returns the layout's root unattached, and the cast
    // requires that root element to be a FrameLayout.
    return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
  }
}
