/*
 * Forwards ad viewability tracking calls to an optional partner class through reflection, so this
 * code needs no compile-time link to it. The constructor instantiates that class with the
 * Application, but only if the static availability check passed. Each public method then looks up
 * a method of the same name and parameter types on the partner class and invokes it on that
 * instance. Exceptions from loading, lookup or the invoked code are caught and printed, so a
 * failed step does nothing more. The order of session calls is not checked here and is left to the
 * partner class.
 */
package com.dorvero.android.ads.mediation;

import android.app.Application;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public class VmaxMOATAdapter {

    /**
     * Evaluated once when this class is loaded; when false, the constructor skips loading and
     * every method does nothing.
     */
    private static boolean moatAvailable = Utility.checkMOATCompatibility();

    /**
     * Both stay null if loading or construction fails, and every method checks both before using
     * reflection.
     */
    private Class partnerClass = null;
    private Object partnerInstance = null;

    /**
     * On failure the stack trace is printed and the instance keeps working as a no-op.
     */
    public VmaxMOATAdapter(Application application) {
        if (moatAvailable) {
            try {
                Class partnerConstructorTypes[] = new Class[]{Application.class};
                partnerClass = Class.forName("com.dorvero.android.ads.mediation.partners.VmaxMOAT");
                // Requires a public constructor that takes exactly an Application.
                Constructor constructor = partnerClass.getConstructor(partnerConstructorTypes);
                partnerInstance = constructor.newInstance(application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Utility.showDebugLog("vmax", "MOAT dependency not available");
        }
    }

    /**
     * Every forwarding method repeats this pattern: check availability, check the loaded instance,
     * resolve the method by name, invoke it, and catch any exception.
     */
    public void displayStartTracking() {
        try {
            if (moatAvailable) {
                if (partnerClass != null && partnerInstance != null) {
                    Class partnerMethodArgTypes[] = new Class[]{};
                    try {
                        // getDeclaredMethod finds only methods declared on the partner class
                        // itself, matched by exact parameter types, and the lookup is repeated on
                        // each call rather than stored.
                        Method startTracking = partnerClass.getDeclaredMethod("displayStartTracking", partnerMethodArgTypes);
                        startTracking.invoke(partnerInstance, new Object[]{});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endDisplayAdSession() {
        try {
            if (moatAvailable) {
                if (partnerClass != null && partnerInstance != null) {
                    Class partnerMethodArgTypes[] = new Class[]{};
                    try {
                        Method endDisplayTracking = partnerClass.getDeclaredMethod("endDisplayAdSession", partnerMethodArgTypes);
                        endDisplayTracking.invoke(partnerInstance, new Object[]{});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endNativeAdSession() {
        try {
            if (moatAvailable) {
                if (partnerClass != null && partnerInstance != null) {
                    Class partnerMethodArgTypes[] = new Class[]{};
                    try {
                        Method endNativeTracking = partnerClass.getDeclaredMethod("endNativeAdSession", partnerMethodArgTypes);
                        endNativeTracking.invoke(partnerInstance, new Object[]{});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endVastAdSession() {
        try {
            if (moatAvailable) {
                if (partnerClass != null && partnerInstance != null) {
                    Class partnerMethodArgTypes[] = new Class[]{};
                    try {
                        Method endVastTracking = partnerClass.getDeclaredMethod("endVastAdSession", partnerMethodArgTypes);
                        endVastTracking.invoke(partnerInstance, new Object[]{});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void recordVastEvent(String event) {
        try {
            if (moatAvailable) {
                if (partnerClass != null && partnerInstance != null) {
                    Class partnerMethodArgTypes[] = new Class[]{String.class};
                    try {
                        Method recordEvent = partnerClass.getDeclaredMethod("recordVastEvent", partnerMethodArgTypes);
                        // The single argument goes through invoke's varargs, so it arrives wrapped
                        // in a one-element array, even when event is null.
                        recordEvent.invoke(partnerInstance, event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerDisplayAd(WebView webViewContainer) {
        try {
            if (moatAvailable) {
                if (partnerClass != null && partnerInstance != null) {
                    Class partnerMethodArgTypes[] = new Class[]{WebView.class};
                    try {
                        Method registerDisplay = partnerClass.getDeclaredMethod("registerDisplayAd", partnerMethodArgTypes);
                        // The parameter type given in the lookup is WebView, so the partner method
                        // must declare WebView, not a supertype.
                        registerDisplay.invoke(partnerInstance, webViewContainer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerNativeAdClick() {
        try {
            if (moatAvailable) {
                if (partnerClass != null && partnerInstance != null) {
                    Class partnerMethodArgTypes[] = new Class[]{};
                    try {
                        Method registerNativeClick = partnerClass.getDeclaredMethod("registerNativeAdClick", partnerMethodArgTypes);
                        registerNativeClick.invoke(partnerInstance, new Object[]{});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The four arguments are passed through in this order and must match the partner method's
     * View, String, String, String signature.
     */
    public void startNativeAdSession(View adView, String impressionUrls, String advertiserId, String ctaUrl) {
        try {
            if (moatAvailable) {
                if (partnerClass != null && partnerInstance != null) {
                    Class partnerMethodArgTypes[] = new Class[]{View.class, String.class, String.class, String.class};
                    try {
                        Method startNativeTracking = partnerClass.getDeclaredMethod("startNativeAdSession", partnerMethodArgTypes);
                        startNativeTracking.invoke(partnerInstance, adView, impressionUrls, advertiserId, ctaUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startVastAdSession(String unitId, MediaPlayer mediaPlayer, View webViewContainer, String adId, List<String> eventTrackers, String campaignType) {
        try {
            if (moatAvailable) {
                if (partnerClass != null && partnerInstance != null) {
                    // The List parameter type must match a partner method declared with
                    // java.util.List; a declaration using ArrayList would not be found, and the
                    // lookup exception is only printed.
                    Class partnerMethodArgTypes[] = new Class[]{String.class, MediaPlayer.class, View.class, String.class, List.class, String.class};
                    try {
                        Method startVastTracking = partnerClass.getDeclaredMethod("startVastAdSession", partnerMethodArgTypes);
                        startVastTracking.invoke(partnerInstance, unitId, mediaPlayer, webViewContainer, adId, eventTrackers, campaignType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
