/*
 * Shows a full-screen splash while an interstitial ad loads, then opens the main screen. onCreate
 * sets up Mobile Ads, the ad unit and the test devices, requests an ad and attaches a listener. If
 * the ad loads, it is shown and closing it launches MainActivity. If loading fails, the launch
 * goes through handler after a delay, and onDestroy clears anything still pending.
 */
package com.seldetor.contactcleaner.screen.splashscreen

import android.os.Bundle
import android.os.Handler
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.screen.main.MainActivity
import com.seldetor.contactcleaner.utils.Constants

import java.util.Arrays

class SplashScreenActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener callback can run, which is why the callbacks
     * dereference it with !!.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. It only carries the delayed launch, so onDestroy can cancel it.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        MobileAds.initialize(this){}
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd!!.adUnitId = Constants.adUnitId

        // The configuration is applied globally before loadAd, so this request already uses the
        // one-element test device list.
        val testDeviceIds = Arrays.asList(Constants.adTestDevice)
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)
        mInterstitialAd!!.loadAd(AdRequest.Builder().build())

        mInterstitialAd!!.adListener = object: AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // Once the ad is shown, navigation waits for onAdClosed.
                if (mInterstitialAd!!.isLoaded) mInterstitialAd!!.show()
            }
            override fun onAdClosed() {
                super.onAdClosed()
                startActivity(MainActivity.getIntent(this@SplashScreenActivity))
                // Finishing drops the splash from the back stack, so Back from the main screen
                // does not return here.
                finish()
            }
            override fun onAdFailedToLoad(errorCode: LoadAdError?) {
                super.onAdFailedToLoad(errorCode)
                // Without an ad, move on to the main screen after a short delay, unless the splash
                // is destroyed first
                handler.postDelayed({
                    startActivity(MainActivity.getIntent(this@SplashScreenActivity))
                    finish()
                }, 1000L)

            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback, including the delayed launch.
        handler.removeCallbacksAndMessages(null)
    }
}
