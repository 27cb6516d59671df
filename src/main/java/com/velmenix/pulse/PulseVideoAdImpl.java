/*
 * Wraps one linear video ad as a playback object that a player drives through callbacks: start,
 * position change, pause, resume, skip, click-through, finish and failure. Each callback first
 * checks the int `state` against the `AdState` constants. An unexpected transition is only
 * reported to the listener through `reportError`. An expected one sends tracking events for the
 * creative through `eventTracker` and moves the state on. A `PlaybackTimer` measures played time
 * across pauses and feeds skip decisions and the final progress report. Finishing, skipping or
 * failing sets `ad` to null, so later calls must not reach methods that dereference it.
 */
package com.velmenix.pulse;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

final class PulseVideoAdImpl implements PulseVideoAd {
  
  /**
   * First entry of `ad.pendingTrackables`, captured at construction; `getCreative` falls back to
   * it once `ad` is null or its first entry is null.
   */
  private LinearCreative linearCreative;
  private List<PulseCompanionAd> companions;
  /**
   * Highest quartile event sent so far (0 none, 1 first, 2 midpoint, 3 third); reset in
   * `adStarted` so each is sent at most once per play.
   */
  private int quartile;
  /**
   * Holds one of the `AdState` constants; every playback callback gates on it.
   */
  private int state;
  /**
   * Started in `adStarted`, stopped inline by `adPaused` and restarted by `adResumed`; its elapsed
   * time is read by `isSkippable`, `adFinished` and `adSkipped`.
   */
  private PlaybackTimer progressTimer;
  
  EventTracker eventTracker;
  PlaybackListener listener;
  Pulse pulse;
  Ad ad;
  
  PulseVideoAdImpl(Pulse pulse, Ad ad) {
    this.pulse = pulse;
    this.eventTracker = pulse.tracker;
    this.ad = ad;
    // Requires the first pending trackable to be a `LinearCreative`: an empty list throws
    // `IndexOutOfBoundsException` and another type throws `ClassCastException`.
    this.linearCreative = (LinearCreative) Collections.unmodifiableList(ad.pendingTrackables).get(0);
    this.progressTimer = new PlaybackTimer();
    
    // start in a waiting state
    state = AdState.WAITING;

    // create companion ads from static resources
    companions = new ArrayList<>();
    // Companion elements come from `ad.pendingErrors`; a null list leaves `companions` empty, and
    // elements without a static resource are dropped.
    if (ad.pendingErrors != null) {
      for (CompanionElement companionElement : ad.pendingErrors) {
        CompanionAdImpl companion = new CompanionAdImpl(this.pulse, this.ad, companionElement);
        if (companion.getStaticResource() != null) {
          companions.add(companion);
        }
      }
    }
  }

  /**
   * Called from the passback listener when a standard spot comes back; passes the wrapped ad's
   * `skipOffset`. The listener is read once so the null check and the call see the same reference.
   */
  protected final void notifyStarted() {
    PlaybackListener currentListener = listener;
    if (currentListener != null) {
      currentListener.onReady(this, ad.skipOffset);
    }
  }
  
  /**
   * Clears the listener first, so no `onFinished` or `onError` is sent afterwards. A playing or
   * paused ad reports `SKIP`, and the state becomes `COMPLETED`, so later callbacks fall into
   * `reportError` with no one to tell.
   */
  protected final void release() {
    listener = null;
    if (ad != null) {
      if (state == AdState.PLAYING || state == AdState.PAUSED) {
        eventTracker.track(TrackingEvent.SKIP, getCreative());
      }
      state = AdState.COMPLETED;
    }
  }
  
  /**
   * Prefers the live first trackable of `ad` and falls back to the constructor's copy when `ad`
   * has been cleared by finish, skip or failure.
   */
  private LinearCreative getCreative() {
    if (ad != null) {
      if (Collections.unmodifiableList(ad.pendingTrackables).get(0) != null) {
        return (LinearCreative)Collections.unmodifiableList(ad.pendingTrackables).get(0);
      }
    }
    return linearCreative;
  }
  
  // ------------------ Pulse-specific properties

  @Override
  public final PulseAd.Variant getVariant() {
    // Any variant other than sponsor maps to normal.
    return ad.variant.equals(Ad.Variant.VARIANT_SPONSOR) ? PulseAd.Variant.VARIANT_SPONSOR : PulseAd.Variant.VARIANT_NORMAL;
  }

  @Override
  public final boolean hasPassback() {
    return ad.hasPassbacks();
  }

  @Override
  public final URL getClickthroughURL() {
    return getCreative().clickThroughURL;
  }
  
  @Override
  public final List<MediaFile> getMediaFiles() {
    return Collections.unmodifiableList(getCreative().mediaFiles);
  }

  @Override
  public final List<PulseCompanionAd> getCompanions() {
    // Returns the internal list itself, which `adFinished` clears, so a caller holding it sees it
    // emptied.
    return companions;
  }
  
  @Override
  public final boolean isSkippable() {
    if (getCreative() == null) {
      return false;
    } else {
      // Skip button modes other than `ALWAYS` and `AFTER_FIRST_COMPLETION` reach the final `return
      // false`.
      switch (getCreative().skipButtonMode) {
        case ALWAYS:
          return true;
        case AFTER_FIRST_COMPLETION:
          // compare the elapsed seconds against the creative's skip offset
          float elapsedSeconds = progressTimer.elapsedMillis() / 1000.f;
          if (elapsedSeconds >= getCreative().skipOffset) {
            return true;
          }
          break;
      }
    }
    return false;
  }

  @Override
  public final float getSkipOffset() {
    LinearCreative creative = getCreative();
    // For a skippable creative with duration 30 and volume 50, the result is 30 × 0.5 = 15;
    // otherwise the full duration is returned.
    if (creative.skippable) {
      return creative.duration * (creative.volume / 100.0F);
    } else {
      return creative.duration;
    }
  }
  
  @Override
  public final void adStarted() {
    // Only a waiting ad may start, so a second `adStarted` is reported rather than re-sending
    // `START` and impression events.
    if (state != AdState.WAITING) {
      reportError("Did not expect ad to start playing ");
      return;
    }
    state = AdState.PLAYING;

    PulseLog.log("Ad started playing.");
    eventTracker.track(TrackingEvent.START, ad);
    eventTracker.track(TrackingEvent.CREATIVE_VIEW, getCreative());
    eventTracker.track(TrackingEvent.IMPRESSION_LOADED, getCreative());
    // The quartile reset comes before the timer starts, so position callbacks see a fresh play.
    quartile = 0;
    progressTimer.start();
  }

  @Override
  public final void adFinished() {
    if (state != AdState.PLAYING) {
      reportError("Did not expect ad to finish playing ");
      return;
    }
    PulseLog.log("Ad finished playing.");
    LinearCreative creative = getCreative();
    // Feeds the full duration through `adPositionChanged` before `COMPLETE`, so progress offsets
    // not yet reached fire first. Because quartiles use an else-if chain, a play still at quartile
    // 0 gets only `THIRD_QUARTILE` here.
    if (creative.duration > 0.0F) {
      adPositionChanged(creative.duration);
    }
    eventTracker.track(TrackingEvent.COMPLETE, getCreative());
    pulse.updateTimestamp(Calendar.getInstance());
    // Reports total played seconds from the timer, excluding paused time.
    eventTracker.trackProgress(progressTimer.elapsedMillis() / 1000.f, getCreative());
    state = AdState.COMPLETED;
    PlaybackListener currentListener = listener;
    if (currentListener != null) {
      currentListener.onFinished();
    }
    // `ad` is cleared only after the listener has been told, and companions are emptied too.
    ad = null;
    companions.clear();
  }

  @Override
  public final void adSkipped() {
    if (state != AdState.PLAYING && state != AdState.PAUSED) {
      reportError("Did not expect ad playback to skip ");
      return;
    }
    PulseLog.log("User skipped ad.");
    getCreative();
    eventTracker.track(TrackingEvent.SKIP, getCreative());
    eventTracker.track(TrackingEvent.SKIPPED, getCreative());
    pulse.updateTimestamp(Calendar.getInstance());
    eventTracker.trackProgress(progressTimer.elapsedMillis() / 1000.f, getCreative());
    state = AdState.COMPLETED;
    if (listener != null) {
      listener.onFinished();
    }
    ad = null;
  }

  @Override
  public final void adPositionChanged(float position) {
    if (state != AdState.PLAYING) {
      reportError("Did not expect ad to progress ");
      return;
    }

    LinearCreative creative = getCreative();
    EventTracker tracker = eventTracker;

    // When the creative's owner supports progress tracking, `trackOffsets` evaluates the offsets;
    // otherwise each `PROGRESS` entry in the tracking map is checked here.
    if (creative.owner.trackingSupport.contains(TrackingEvent.SUPPORTED_PROGRESS)) {
      tracker.trackOffsets(TrackingEvent.PROGRESS, creative);
    } else {
      float total = creative.duration;
      TrackingMap trackingMap = creative.trackingMap;

      for (Trackable trackable : trackingMap.entries.keySet()) {
        if (trackable.event != TrackingEvent.PROGRESS) {
          continue;
        }

        TrackingState trackingState = trackingMap.entries.get(trackable);
        // The `triggered` flag is set before reporting, so each progress entry fires once per
        // tracking map.
        if (!trackingState.triggered) {
          OffsetTrackable offsetTrackable = (OffsetTrackable) trackable;
          if (offsetTrackable.offsetType == OffsetTrackable.OffsetType.PERCENT) {
            // Percent offsets scale by duration: an offset of 25 on a 40 s creative fires at 10 s,
            // so position 12 triggers it. With a zero duration, percent entries never fire.
            if (total > 0 && position >= (offsetTrackable.offset / 100.0 * total)) {
              trackingState.triggered = true;
              tracker.trackError(trackingState, TrackingError.ErrorType.INVALID_ERROR, true);
            }
          } else if (position >= offsetTrackable.offset) {
            trackingState.triggered = true;
            tracker.trackError(trackingState, TrackingError.ErrorType.INVALID_ERROR, true);
          }
        }
      }
    }

    float total = creative.duration;

    // Checked from highest to lowest, so at most one quartile event is sent per call. A jump from
    // 0 to 16 s of a 20 s ad sends only `THIRD_QUARTILE` and sets quartile 3, so the lower two
    // never fire.
    if (total > 0 && position >= 0.75 * total && quartile < 3) {
      eventTracker.track(TrackingEvent.THIRD_QUARTILE, creative);
      quartile = 3;
    } else if (total > 0 && position >= 0.50 * total && quartile < 2) {
      eventTracker.track(TrackingEvent.MIDPOINT, creative);
      quartile = 2;
    } else if (total > 0 && position >= 0.25 * total && quartile <= 0) {
      eventTracker.track(TrackingEvent.FIRST_QUARTILE, creative);
      quartile = 1;
    }
  }

  @Override
  public final void adPaused() {
    if (state != AdState.PLAYING) {
      reportError("Did not expect user ad pause ");
      return;
    }
    PulseLog.log("Ad is paused.");
    // stop the timer, adding the time played since it was last started
    PlaybackTimer timer = this.progressTimer;
    // Adds the interval since the last start to the accumulated total. The `running` guard keeps
    // the interval from being added twice.
    if (timer.running) {
      long playedMillis = Calendar.getInstance().getTimeInMillis() - timer.startTime;
      timer.accumulatedMillis += playedMillis;
      timer.running = false;
    }
    state = AdState.PAUSED;
    eventTracker.track(TrackingEvent.PAUSE, getCreative());
  }

  @Override
  public final void adClickThroughTriggered() {
    if (state != AdState.PLAYING && state != AdState.PAUSED) {
      reportError("Did not expect user click through ");
      return;
    }
    PulseLog.log("User triggered ad clickthrough.");
    eventTracker.track(TrackingEvent.CLICK_THROUGH, getCreative());
  }
  
  @Override
  public final void adResumed() {
    if (state != AdState.PAUSED) {
      reportError("Did not expect user ad resume ");
      return;
    }
    PulseLog.log("Ad is resumed.");
    // Restarts timing from now; the time already played stays in the accumulated total from
    // `adPaused`.
    progressTimer.resume();
    state = AdState.PLAYING;
    eventTracker.track(TrackingEvent.RESUME, getCreative());
  }

  @Override
  public final void adFailed(PulseAdError error) {
    // A paused ad that fails is reported as unexpected rather than tracked.
    if (this.state != AdState.WAITING && this.state != AdState.PLAYING) {
      reportError("Did not expect ad to fail ");
      return;
    }

    PulseLog.log("Ad failed with error: " + error);
    EventTracker tracker = this.eventTracker;

    TrackingError.PulseError bzError;
    // Translates the player's error into the error code sent with the ad count; unmapped errors
    // become `UNDEFINED_ERROR`.
    switch (error) {
      case REQUEST_FAILED:
        bzError = TrackingError.PulseError.LINEAR_MEDIA_FILE_NOT_FOUND_ERROR;
        break;
      case REQUEST_TIMED_OUT:
        bzError = TrackingError.PulseError.START_AD_TIMEOUT_ERROR;
        break;
      case NO_SUPPORTED_MEDIA_FILE:
        bzError = TrackingError.PulseError.NO_SUPPORTED_MEDIA_FILE_FOUND_ERROR;
        break;
      case COULD_NOT_PLAY:
        bzError = TrackingError.PulseError.MEDIA_FILE_DISPLAY_ERROR;
        break;
      default:
        bzError = TrackingError.PulseError.UNDEFINED_ERROR;
    }
    // This error report is sent before the passback decision, whether or not passbacks exist.
    tracker.trackError(bzError, ad, ad.adCount);
    if (this.ad.hasPassbacks()) {
      TrackingError trackingError = PulseLog.trackingErrorFor(error);

      NestedAdObject selection = null;
      // If no tracking error maps from `error`, `selection` stays null and the else branch below
      // ends playback the same way as the no-passback path.
      if (trackingError != null) {
        switch (trackingError) {
          case AD_GENERAL_ERROR:
          case AD_NO_AD:
          case AD_TYPE_NOT_SUPPORTED:
            selection = ad;
            break;
          case CREATIVE_MEDIA_FILE_DISPLAY_ERROR:
          case CREATIVE_MEDIA_FILE_NOT_FOUND:
          case CREATIVE_MEDIA_FILE_TIMEOUT:
          case CREATIVE_NO_SUPPORTED_MEDIA_FILE_FOUND:
            selection = (NestedAdObject)Collections.unmodifiableList(ad.pendingTrackables).get(0);
            break;
          default:
            selection = ad;
        }
      }

      // `onSuccess` receives the passback result as a parameter named `ad`, which shadows the
      // field. A standard spot triggers `notifyStarted`, while inventory and other types are
      // tracked as errors and end playback. Neither branch changes `state`.
      AdRequester.AdListener adListener = new AdRequester.AdListener() {
        @Override
        public void onSuccess(Ad ad) {
          if (ad.type.equals(Ad.Type.STANDARD_SPOT)) {
            notifyStarted();
          } else {
            if (ad.type.equals(Ad.Type.INVENTORY)) {
              PulseLog.log("Inventory ad found.");
              eventTracker.trackError(TrackingError.AD_NO_AD, ad);
              eventTracker.trackError(TrackingError.PulseError.NO_VAST_RESPONSE_ERROR, ad, ad.adCount);
            } else {
              PulseLog.log("Unsupported ad type found.");
              eventTracker.trackError(TrackingError.AD_TYPE_NOT_SUPPORTED, ad);
              eventTracker.trackError(TrackingError.PulseError.AD_TYPE_NOT_SUPPORTED_ERROR, ad, ad.adCount);
            }
            if (listener != null) {
              listener.onFinished();
            }
          }
        }
        
        @Override
        public void onFailure(Error failure) {
          // Only a request timeout ends playback; in this anonymous class, `ad = null` clears the
          // outer field. Other failures send nothing to the listener.
          if (failure.getDomain() == Error.Domain.REQUEST && failure.getCode() == Error.Request.TIMED_OUT) {
            if (listener != null) {
              listener.onFinished();
            }
            ad = null;
          }         
        }
      };
      // Ad-level errors request a passback for the whole ad, and creative-level errors request one
      // for its first trackable.
      if (selection != null) {
        if (selection instanceof Ad) {
          pulse.adRequester.requestPassback(ad, PulseLog.trackingErrorFor(error), adListener);
        } else if (selection instanceof Creative) {
          pulse.adRequester.requestPassback((Creative)Collections.unmodifiableList(ad.pendingTrackables).get(0), PulseLog.trackingErrorFor(error), adListener);
        }
      } else {
        eventTracker.track(PulseLog.trackingErrorFor(error), getCreative());
        PlaybackListener currentListener = listener;
        if (currentListener != null) {
          currentListener.onFinished();
        }
        state = AdState.COMPLETED;
        ad = null;
      }
      return;
    }
    // Without passbacks, the mapped tracking event is sent, the listener is told, and the ad is
    // closed.
    eventTracker.track(PulseLog.trackingErrorFor(error), getCreative());
    PlaybackListener currentListener = listener;
    if (currentListener != null) {
      currentListener.onFinished();
    }
    state = AdState.COMPLETED;
    ad = null;
  }

  /**
   * Appends the current state to the message and hands the error to the listener's `onError`. It
   * does not change `state`, and without a listener it has no visible effect.
   */
  private void reportError(String message) {
    String errorMsg = message;
    switch (state) {
      case AdState.WAITING:
        errorMsg = errorMsg + "while waiting for ad to start.";
        break;
      case AdState.PLAYING:
        errorMsg = errorMsg + "while ad is playing.";
        break;
      case AdState.PAUSED:
        errorMsg = errorMsg + "while ad is paused.";
        break;
      case AdState.COMPLETED:
        errorMsg = errorMsg + "after ad completed.";
        break;
      default:
        errorMsg = errorMsg + "";
    }

    Error error = new Error(errorMsg);
    PlaybackListener currentListener = listener;
    if (currentListener != null) {
      currentListener.onError(error);
    }
  }

  /**
   * This and the following getters read `ad` directly, so they throw `NullPointerException` after
   * finish, skip or failure has cleared it.
   */
  @Override
  public final String getTitle() {
    return ad.id;
  }

  @Override
  public final String getIdentifier() {
    return ad.creativeId;
  }
 
  @Override
  public final boolean isReady() {
    return ad.passbackEnabled;
  }

  @Override
  public final float getMaximumPreparationTime() {
    return ad.duration;
  }

  @Override
  public final float getStartTimeout() {
    return ad.skipOffset;
  }

  @Override
  public final String getCustomIdentifier() {
    return ad.mediaUrl;
  }

  @Override
  public final String getCampaignIdentifier() {
    return ad.adSystemName;
  }

  @Override
  public final String getCustomCampaignIdentifier() {
    return ad.adSystemVersion;
  }

  @Override
  public final String getGoalIdentifier() {
    return ad.adTitleText;
  }

  @Override
  public final String getCustomGoalIdentifier() {
    return ad.advertiserName;
  }

  @Override
  public final boolean isPartOfAnExclusiveCampaign() {
    return ad.isInline;
  }

  @Override
  public final boolean shouldShowCountdown() {
    return ad.isSkippable;
  }

  @Override
  public final boolean isConditionalAd() {
    return ad.isReady;
  }
  
  @Override
  public final URL getSurvey() {
    // Returns the first survey's URL, or null when the list is empty.
    return ad.surveys.isEmpty() ? null : ad.surveys.get(0).getSurvey();
  }

  @Override
  public final List<AdSurvey> getSurveys() {
    return ad.surveys;
  }

  @Override
  public final int getCandidateNum() {
    return ad.adCount;
  }
  
  @Override
  public final AdSystem getAdSystem() {
    return ad.adSystem;
  }
  
  @Override
  public final List<AdCategory> getCategories() {
    return ad.categories;
  }

  @Override
  public final String getDescription() {
    return ad.title;
  }

  @Override
  public final String getAdvertiser() {
    return ad.description;
  }
  
  @Override
  public final AdPricing getAdPricing() {
    return ad.pricing;
  }
  
  @Override
  public final List<AdVerification> getAdVerifications() {
    return ad.verifications;
  }
    
  // ------------------ Playback states
  
  static final class AdState {
    /**
     * Plain int constants, so `state` can be switched on with case labels in `reportError`.
     */
    public static final int WAITING = 1;
    public static final int PLAYING = 2;
    public static final int PAUSED = 3;
    public static final int COMPLETED = 4;
  }
}
