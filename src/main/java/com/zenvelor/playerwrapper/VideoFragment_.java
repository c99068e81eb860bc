/*
 * Extends VideoFragment with AndroidAnnotations wiring: fragment arguments are copied into the
 * parent's fields during onCreate, and view fields plus click and seek listeners are bound once
 * the view exists. onCreate registers this instance with its own OnViewChangedNotifier,
 * onCreateView keeps the root view, and onViewCreated fires that notifier, which calls
 * onViewChanged and finally afterViewInjected. FragmentBuilder_ writes the same argument keys into
 * a Bundle and attaches it to a new instance, so whatever is set there is what
 * injectFragmentArguments_ later reads back.
 */
package com.zenvelor.playerwrapper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.dortefen.wplayer.widget.WPlayerVideoView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoFragment_
  extends VideoFragment
  implements HasViews, OnViewChangedListener
{
  public static final String CACHE_PATH_ARG = "cachePath";
  public static final String EXIT_DIALOG_ARG = "exitDialog";
  public static final String IS_USER_CACHE_ARG = "isUserCache";
  public static final String PLAYER_ARG = "player";
  public static final String QUICK_QUIT_ARG = "quickQuit";
  public static final String URL_ARG = "url";
  public static final String USE_MEDIACODEC_ARG = "useMediacodec";
  /**
   * Root view kept from onCreateView; it is null before that call and after onDestroyView, so
   * findViewById returns null in both periods.
   */
  private View contentView_;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  
  public void onCreate(Bundle savedInstanceState)
  {
    // The static notifier is swapped in only while init_ runs, so registerOnViewChangedListener
    // attaches this fragment to its own notifier; the previous notifier is restored afterwards so
    // the global one is left as it was. Arguments are injected before super.onCreate, so the
    // parent's onCreate already sees them.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }
  
  public View findViewById(int id)
  {
    if (this.contentView_ == null) {
      return null;
    }
    return this.contentView_.findViewById(id);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // A view returned by the parent wins; the fragment_video layout is inflated only when the
    // parent returns null, with attachToRoot false because the fragment manager adds the view to
    // the container itself.
    this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (this.contentView_ == null) {
      this.contentView_ = inflater.inflate(R.layout.fragment_video, container, false);
    }
    return this.contentView_;
  }
  
  public void onDestroyView()
  {
    // Cleared before super so that later findViewById calls return null rather than searching the
    // destroyed hierarchy.
    this.contentView_ = null;
    super.onDestroyView();
  }
  
  /**
   * Reached through the notifier from onViewCreated. Any lookup may return null if the layout
   * lacks that id, so click listeners are attached only to views that were found.
   */
  public void onViewChanged(HasViews hasViews)
  {
    this.llloading = ((LinearLayout)hasViews.findViewById(R.id.llloading));
    this.playBtn = ((ImageButton)hasViews.findViewById(R.id.playBtn));
    this.progressBar = ((ProgressBar)hasViews.findViewById(R.id.progressBar));
    this.videoView = ((WPlayerVideoView)hasViews.findViewById(R.id.videoView));
    this.cacheStatusImageView = ((ImageView)hasViews.findViewById(R.id.cacheStatusImageView));
    this.viewOut = ((ImageButton)hasViews.findViewById(R.id.viewOut));
    if (this.playBtn != null) {
      this.playBtn.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          VideoFragment_.this.playClick();
        }
      });
    }
    if (this.viewOut != null) {
      this.viewOut.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          VideoFragment_.this.OnFullScreenClick();
        }
      });
    }
    // The same R.id.progressBar view is cast to SeekBar here; only the end of a drag triggers
    // seekVideo, while progress changes and touch start are ignored.
    SeekBar seekBar = (SeekBar)hasViews.findViewById(R.id.progressBar);
    if (seekBar != null) {
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
        
        public void onStartTrackingTouch(SeekBar seekBar) {}
        
        public void onStopTrackingTouch(SeekBar seekBar)
        {
          VideoFragment_.this.seekVideo();
        }
      });
    }
    // Runs last, after every field and listener is set, so the parent's hook can rely on them.
    afterViewInjected();
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Fires after super.onViewCreated, when contentView_ is already set, so the lookups in
    // onViewChanged resolve against the new view.
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  public static FragmentBuilder_ builder()
  {
    return new FragmentBuilder_();
  }
  
  private void init_(Bundle savedInstanceState)
  {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
  }
  
  private void injectFragmentArguments_()
  {
    // Only keys present in the Bundle are copied; absent keys leave the parent's field values
    // untouched. The three Boolean flags come through getSerializable and are null if a null was
    // stored, while isUserCache and player use primitive getters.
    Bundle args = getArguments();
    if (args != null)
    {
      if (args.containsKey("exitDialog")) {
        this.exitDialog = ((Boolean)args.getSerializable("exitDialog"));
      }
      if (args.containsKey("quickQuit")) {
        this.quickQuit = ((Boolean)args.getSerializable("quickQuit"));
      }
      if (args.containsKey("url")) {
        this.url = args.getString("url");
      }
      if (args.containsKey("useMediacodec")) {
        this.useMediacodec = ((Boolean)args.getSerializable("useMediacodec"));
      }
      if (args.containsKey("cachePath")) {
        this.cachePath = args.getString("cachePath");
      }
      if (args.containsKey("isUserCache")) {
        this.isUserCache = args.getBoolean("isUserCache");
      }
      if (args.containsKey("player")) {
        this.player = args.getInt("player");
      }
    }
  }
  
  public static class FragmentBuilder_
    extends FragmentBuilder<FragmentBuilder_, VideoFragment>
  {
    /**
     * Each setter below writes one key into args and returns the builder for chaining, and a
     * repeated setter keeps the last value; build hands that Bundle to a new VideoFragment_, whose
     * onCreate reads the keys back.
     */
    public VideoFragment build()
    {
      VideoFragment_ fragment = new VideoFragment_();
      fragment.setArguments(this.args);
      return fragment;
    }
    
    public FragmentBuilder_ cachePath(String cachePath)
    {
      this.args.putString("cachePath", cachePath);
      return this;
    }
    
    public FragmentBuilder_ exitDialog(Boolean exitDialog)
    {
      this.args.putSerializable("exitDialog", exitDialog);
      return this;
    }
    
    public FragmentBuilder_ isUserCache(boolean isUserCache)
    {
      this.args.putBoolean("isUserCache", isUserCache);
      return this;
    }
    
    public FragmentBuilder_ player(int player)
    {
      this.args.putInt("player", player);
      return this;
    }
    
    public FragmentBuilder_ quickQuit(Boolean quickQuit)
    {
      this.args.putSerializable("quickQuit", quickQuit);
      return this;
    }
    
    public FragmentBuilder_ url(String url)
    {
      this.args.putString("url", url);
      return this;
    }
    
    public FragmentBuilder_ useMediacodec(Boolean useMediacodec)
    {
      this.args.putSerializable("useMediacodec", useMediacodec);
      return this;
    }
  }
}
