/*
 * Sets up a WebView for embedded content, with no scrollbars, a transparent background so the
 * parent shows through, zoom turned off, cache-first loading and JavaScript enabled.
 */
package com.Fenravo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AdView extends WebView { 
    @SuppressLint("SetJavaScriptEnabled") 
    public AdView(final Context context) { 
        super(context); 
        
        setVerticalScrollBarEnabled(false); 
        setHorizontalScrollBarEnabled(false); 
        setBackgroundColor(Color.TRANSPARENT); 
        final WebSettings ws = getSettings(); 
        // Cached copies are used whenever present, even if stale, so the network is reached only
        // on a cache miss.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
        ws.setBuiltInZoomControls(false); 
        ws.setSupportZoom(false); 
        ws.setNeedInitialFocus(false); 
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH); 
        ws.setSavePassword(false); 
        ws.setPluginState(WebSettings.PluginState.ON_DEMAND); 
        ws.setJavaScriptEnabled(true); 
    } 
}
