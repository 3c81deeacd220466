// Stand-in for China Mobile's analytics engine MobileAgent_, which com.chinaMobile.MobileAgent
// reaches by reflection (the SDK is not served by any registry). Nothing in the app calls
// MobileAgent, so no method is needed here.
package com.chinaMobile;

public class MobileAgent_ {
}
