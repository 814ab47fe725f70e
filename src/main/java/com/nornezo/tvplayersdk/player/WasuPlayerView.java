/*
 * Wraps the base video view so that a URL reaches playback only after device auth, a price query
 * and an optional ad fetch have all finished. setVideoPath decrypts the URL and starts the chain:
 * authDevice (when needed) reports to authListener, which queries the price. priceListener sets
 * payRequired and then either fetches ad boot data or posts playbackRunnable directly, and
 * adFetchListener posts it as well. playbackRunnable starts playback only when adState and
 * authState both show completion, and initVideoView asks ADModule for the final URL. For paid
 * content, progress past the preview limit opens a pay dialog whose result either lifts the limit
 * or stops playback.
 */
package com.nornezo.tvplayersdk.player;

import app.player.data.PlayerStatsListener;
import app.player.data.ProgramInfo;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;

import crypto.RsaDecryptor;

import com.nornezo.module.datafetch.DataFetcher;
import com.nornezo.module.http.HttpManager;
import com.nornezo.module.log.LogLevel;
import com.nornezo.module.log.LogManager;
import com.nornezo.module.msgqueue.MessageDispatcher;
import com.nornezo.tvplayersdk.module.ADModule;
import com.nornezo.tvplayersdk.module.UserCenterModule;

import java.util.HashMap;

public final class WasuPlayerView extends VideoView {
  private String playUrl = "";
  private UrlProperty urlProperty;

  private Activity activity;
  /**
   * Uses the auth constants: PENDING while the price or ad step is outstanding, OK once the ad
   * side allows playback.
   */
  private int adState = STATUS_AUTH_OK;
  private static final int STATUS_AUTH_PENDING = 1;
  private static final int STATUS_AUTH_OK = 2;
  /**
   * Starts READY and is set to AUTH_PENDING or AUTH_OK in setVideoPath; it returns to READY only
   * when a price result arrives, and playbackRunnable waits for that.
   */
  private int authState = STATUS_READY;
  private static final int STATUS_PRICE_PENDING = 1;
  private static final int STATUS_PRICE_OK = 2;
  private static final int STATUS_CHECK_AD = 3;
  private static final int STATUS_READY = 4;
  /**
   * Set when the price query returns a positive price; notifyProgress checks it to enforce the
   * preview, and a successful payment clears it.
   */
  private boolean payRequired = false;
  private DialogPay payDialog;
  private PlayerStatsListener adObserver;

  public WasuPlayerView(Activity activity, PlayerOption options) {
    super(activity);
    this.activity = activity;
    // Modules get the application context; the Activity is kept only to build the pay dialog.
    initSdk(activity.getApplicationContext());
  }

  private void initSdk(Context context) {
    LogManager.getInstance().initLogger(LogManager.LOGCAT_TYPE, LogLevel.VERBOSE, null);

    MessageDispatcher.getInstance().init(context);
    HttpManager.getInstance().init(context);
    DataFetcher.getInstance().init(context);

    UserCenterModule.getInstance().init(context);

    // UserCenterModule must be initialised first, because this line reads its "tvid" value.
    ADModule.getInstance().initModule(context, UserCenterModule.getInstance().getValue("tvid"));

    adObserver = new PlayerStatsListener(context);
    addObserver(adObserver);
  }

  // url需要播放的地址
  // urlProperty属性
  @Override
  public void setVideoPath(String rawUrl, UrlProperty urlProperty) throws IllegalArgumentException {
    if (adObserver != null) {
      // The program is built from the raw, still encrypted URL, before decryption, so the observer
      // gets it even if decryption then throws.
      adObserver.setProgram(createProgram(rawUrl, urlProperty));
    }

    try {
      // The decrypted text must contain a '|', and the part after the first one is the play URL:
      // "a|b|c" splits to [a, b, c], giving "b". A missing '|' also fails here and ends in
      // IllegalArgumentException.
      playUrl = RsaDecryptor.decrypt("1", rawUrl).split("\\|")[1];
    } catch (Exception e) {
      throw new IllegalArgumentException("url can't decode");
    }

    if (urlProperty == null) {
      // A default property object lets the listeners and initVideoView read it without null
      // checks.
      urlProperty = new UrlProperty();
    }
    this.urlProperty = urlProperty;

    // Marks the ad gate as pending so a playbackRunnable already queued cannot start playback
    // before the new price and ad steps finish.
    adState = STATUS_AUTH_PENDING;
    if (!UserCenterModule.getInstance().isAuthed()) {
      authState = STATUS_AUTH_PENDING;
      try {
        UserCenterModule.getInstance().authDevice(authListener);
      } catch (IllegalStateException e) {
        e.printStackTrace();
        // A failed call is fed into authListener as an unknown error, so it takes the same path as
        // an auth failure reported later.
        authListener.onOperationResult(UserCenterModule.USER_ERROR_UNKNOWN, e.getMessage());
      } catch (RemoteException e) {
        e.printStackTrace();
        authListener.onOperationResult(UserCenterModule.USER_ERROR_UNKNOWN, e.getMessage());
      }
    } else {
      // An already authed device skips authDevice and goes straight to the price query.
      authState = STATUS_AUTH_OK;
      try {
        UserCenterModule.getInstance()
            .queryPrice(this.urlProperty.getResourceId(),
                this.urlProperty.getResourceName(), 0, priceListener);
      } catch (IllegalStateException e) {
        e.printStackTrace();
        notifyWasuError(IMediaListener.WASU_ERROR_QUERY_PRICE, e.getMessage());
      } catch (RemoteException e) {
        e.printStackTrace();
        notifyWasuError(IMediaListener.WASU_ERROR_QUERY_PRICE, e.getMessage());
      }
    }
  }

  private ProgramInfo createProgram(String url, UrlProperty urlProperty) {
    ProgramInfo program = new ProgramInfo(urlProperty);
    program.setFirstSourceCdn(url);
    return program;
  }

  @Override
  protected void notifyProgress(int current, int duration, int bufferPercent) {
    // The limit is 5 × 60 × 1000 = 300000, matching the 5 sent as the preview limit; every
    // progress tick past it calls showPayDialog, which avoids showing a second dialog.
    if (payRequired && current >= 5 * 60 * 1000) {
      showPayDialog();
    }
    super.notifyProgress(current, duration, bufferPercent);
  }

  @Override
  public void stopPlayback() {
    // A null playUrl makes initVideoView return early, so a runnable posted after stopping does
    // not restart playback.
    playUrl = null;
    super.stopPlayback();
  }

  private void initVideoView() {
    if (playUrl == null) {
      return;
    }

    ADModule.getInstance().setAdEnabled(urlProperty.isAdCacheEnable());

    // The seek value is kept in a local so the seeks below use it after super.setVideoPath has
    // run.
    int seekTime = seekWhenPrepared;
    String realPath =
        ADModule.getInstance()
            .buildPlayUrl(playUrl, urlProperty.isAllowForwardAd(), seekWhenPrepared);
    super.setVideoPath(realPath, urlProperty);
    // If ADModule returned the URL unchanged, or ads are hidden, the seek is applied directly;
    // otherwise it was already passed into buildPlayUrl.
    if (playUrl.equals(realPath)) {
      super.seekTo(seekTime);
    } else if (ADModule.getInstance().isAdHidden()) {
      super.seekTo(seekTime);
    }
  }

  private void showPayDialog() {
    // prompt for payment
    if (payDialog == null) {
      // The dialog is created once and reused on later limit hits.
      payDialog = new DialogPay(activity);
      payDialog.setData(urlProperty, playUrl, this, payStatusListener);
    }
    if (!payDialog.isShowing()) {
      payDialog.show();
    }
  }

  private DialogPay.PayStatusListener payStatusListener =
      new DialogPay.PayStatusListener() {
        @Override
        public void onPay(int result) {
          if (result == DialogPay.PAY_STATUS_OK) {
            payRequired = false;
            notifyWasuPlayLimit(IMediaListener.WASU_PLAY_FREE, "-1");
            // After payment the price is set to 0, so later checks treat the content as free.
            urlProperty.setPrice(0);
          } else {
            notifyWasuError(IMediaListener.WASU_ERROR_PAY, null);
            // A failed payment also clears playUrl through stopPlayback.
            stopPlayback();
          }
        }
      };

  // handle auth result
  private UserCenterModule.onOperationListener authListener =
      new UserCenterModule.onOperationListener() {
        @Override
        public void onOperationResult(int result, String msg) {
          // Drops any runnable still queued from an earlier attempt.
          removeCallbacks(playbackRunnable);

          if (result != 0) {
            // auth failed
            notifyWasuError(IMediaListener.WASU_ERROR_AUTH, msg);
          } else {
            // auth passed
            authState = STATUS_AUTH_OK;
            try {
              UserCenterModule.getInstance()
                  .queryPrice(urlProperty.getResourceId(),
                      urlProperty.getResourceName(), 0, priceListener);
            } catch (IllegalStateException e) {
              e.printStackTrace();
              notifyWasuError(IMediaListener.WASU_ERROR_QUERY_PRICE, e.getMessage());
            } catch (RemoteException e) {
              e.printStackTrace();
              notifyWasuError(IMediaListener.WASU_ERROR_QUERY_PRICE, e.getMessage());
            }
          }
        }
      };

  private UserCenterModule.onQueryPriceListener priceListener =
      new UserCenterModule.onQueryPriceListener() {
        @Override
        public void onPriceResult(int result, String msg, String productid, int price) {
          if (result != 0) {
            // query price failed
            payRequired = false;
            authState = STATUS_READY;
            urlProperty.setPrice(0);
            notifyWasuError(IMediaListener.WASU_ERROR_QUERY_PRICE, msg);
          } else {
            urlProperty.setPrice(price);
            if (price > 0) {
              payRequired = true;
              notifyWasuPlayLimit(IMediaListener.WASU_PLAY_IN_PREVIEW, String.valueOf(5));
            } else {
              payRequired = false;
            }
            authState = STATUS_READY;
          }

          if (urlProperty.isAllowForwardAd()) {
            adState = STATUS_AUTH_PENDING;
            HashMap<String, String> props = new HashMap<String, String>();
            props.put(
                "userid",
                UserCenterModule.getInstance().getValue("deviceId"));
            props.put("programid", urlProperty.getResourceId());
            // featureid is the string "true" or "false", depending on whether the content is paid.
            props.put("featureid", String.valueOf(urlProperty.getPrice() > 0));
            props.put("columnid", urlProperty.getNodeId());

            ADModule.getInstance()
                .fetchAdBoot(
                    "http://bs3-stb.sdk.example/boot.shtml", props, adFetchListener);
          } else {
            adState = STATUS_AUTH_OK;
            removeCallbacks(playbackRunnable);
            post(playbackRunnable);
          }
        }
      };

  // handle ad result
  private ADModule.onAdFetchListener adFetchListener =
      new ADModule.onAdFetchListener() {
        @Override
        public void onAdFetchResult(int result, String msg) {
          // Any ad result, success or failure, opens the ad gate and queues playback.
          adState = STATUS_AUTH_OK;
          removeCallbacks(playbackRunnable);
          post(playbackRunnable);
        }
      };

  private Runnable playbackRunnable =
      new Runnable() {
        @Override
        public void run() {
          // Both gates must be open: adState OK from the ad step and authState READY from the
          // price step.
          if (adState == STATUS_AUTH_OK && authState == STATUS_READY) {
            initVideoView();
          }
        }
      };
}
