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

/**
 * Generated subclass of VideoFragment. It copies the Bundle arguments into the parent's fields,
 * binds views by id and wires the click and seek listeners.
 */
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
  private View contentView_;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  
  public void onCreate(Bundle paramBundle)
  {
    // Makes this instance's notifier current, so that registerOnViewChangedListener in init_
    // attaches to it. The previous notifier is restored at the end.
    OnViewChangedNotifier localOnViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    // Runs before super.onCreate so the argument fields are already set when
    // VideoFragment.onCreate reads them.
    init_(paramBundle);
    super.onCreate(paramBundle);
    OnViewChangedNotifier.replaceNotifier(localOnViewChangedNotifier);
  }
  
  public View findViewById(int paramInt)
  {
    // Returns null before onCreateView and after onDestroyView, which is why every lookup in
    // onViewChanged is null-checked.
    if (this.contentView_ == null) {
      return null;
    }
    return this.contentView_.findViewById(paramInt);
  }
  
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    this.contentView_ = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    if (this.contentView_ == null) {
      // Used only when the parent supplies no view. attachToRoot is false because the fragment
      // framework attaches the returned view itself.
      this.contentView_ = paramLayoutInflater.inflate(R.layout.fragment_video, paramViewGroup, false);
    }
    return this.contentView_;
  }
  
  public void onDestroyView()
  {
    // Cleared before super.onDestroyView so findViewById returns null during teardown.
    this.contentView_ = null;
    super.onDestroyView();
  }
  
  public void onViewChanged(HasViews paramHasViews)
  {
    this.llloading = ((LinearLayout)paramHasViews.findViewById(R.id.llloading));
    this.playBtn = ((ImageButton)paramHasViews.findViewById(R.id.playBtn));
    this.progressBar = ((ProgressBar)paramHasViews.findViewById(R.id.progressBar));
    this.videoView = ((WPlayerVideoView)paramHasViews.findViewById(R.id.videoView));
    this.cacheStatusImageView = ((ImageView)paramHasViews.findViewById(R.id.cacheStatusImageView));
    this.viewOut = ((ImageButton)paramHasViews.findViewById(R.id.viewOut));
    if (this.playBtn != null) {
      this.playBtn.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          VideoFragment_.this.playClick();
        }
      });
    }
    if (this.viewOut != null) {
      this.viewOut.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          VideoFragment_.this.OnFullScreenClick();
        }
      });
    }
    // Same id as progressBar, cast here to SeekBar. The layout element must be a SeekBar or this
    // cast throws.
    SeekBar seekBar = (SeekBar)paramHasViews.findViewById(R.id.progressBar);
    if (seekBar != null) {
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean) {}
        
        public void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}
        
        public void onStopTrackingTouch(SeekBar paramAnonymousSeekBar)
        {
          // Seeks only when the touch is released; progress changes while dragging are ignored.
          VideoFragment_.this.seekVideo();
        }
      });
    }
    // Called last, once all fields and listeners are set.
    afterViewInjected();
  }
  
  public void onViewCreated(View paramView, Bundle paramBundle)
  {
    super.onViewCreated(paramView, paramBundle);
    // Triggers onViewChanged, so views are bound only after the parent's onViewCreated has run.
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  public static FragmentBuilder_ builder()
  {
    return new FragmentBuilder_();
  }
  
  private void init_(Bundle paramBundle)
  {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
  }
  
  private void injectFragmentArguments_()
  {
    // Absent keys leave the field's existing value. The Boolean arguments travel as Serializable
    // and may be null; isUserCache and player are primitives.
    Bundle localBundle = getArguments();
    if (localBundle != null)
    {
      if (localBundle.containsKey("exitDialog")) {
        this.exitDialog = ((Boolean)localBundle.getSerializable("exitDialog"));
      }
      if (localBundle.containsKey("quickQuit")) {
        this.quickQuit = ((Boolean)localBundle.getSerializable("quickQuit"));
      }
      if (localBundle.containsKey("url")) {
        this.url = localBundle.getString("url");
      }
      if (localBundle.containsKey("useMediacodec")) {
        this.useMediacodec = ((Boolean)localBundle.getSerializable("useMediacodec"));
      }
      if (localBundle.containsKey("cachePath")) {
        this.cachePath = localBundle.getString("cachePath");
      }
      if (localBundle.containsKey("isUserCache")) {
        this.isUserCache = localBundle.getBoolean("isUserCache");
      }
      if (localBundle.containsKey("player")) {
        this.player = localBundle.getInt("player");
      }
    }
  }
  
  /**
   * The keys written here must match those read in injectFragmentArguments_.
   */
  public static class FragmentBuilder_
    extends FragmentBuilder<FragmentBuilder_, VideoFragment>
  {
    public VideoFragment build()
    {
      VideoFragment_ localVideoFragment_ = new VideoFragment_();
      localVideoFragment_.setArguments(this.args);
      return localVideoFragment_;
    }
    
    public FragmentBuilder_ cachePath(String paramString)
    {
      this.args.putString("cachePath", paramString);
      return this;
    }
    
    public FragmentBuilder_ exitDialog(Boolean paramBoolean)
    {
      this.args.putSerializable("exitDialog", paramBoolean);
      return this;
    }
    
    public FragmentBuilder_ isUserCache(boolean paramBoolean)
    {
      this.args.putBoolean("isUserCache", paramBoolean);
      return this;
    }
    
    public FragmentBuilder_ player(int paramInt)
    {
      this.args.putInt("player", paramInt);
      return this;
    }
    
    public FragmentBuilder_ quickQuit(Boolean paramBoolean)
    {
      this.args.putSerializable("quickQuit", paramBoolean);
      return this;
    }
    
    public FragmentBuilder_ url(String paramString)
    {
      this.args.putString("url", paramString);
      return this;
    }
    
    public FragmentBuilder_ useMediacodec(Boolean paramBoolean)
    {
      this.args.putSerializable("useMediacodec", paramBoolean);
      return this;
    }
  }
}
