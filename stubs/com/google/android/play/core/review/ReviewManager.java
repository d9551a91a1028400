// Stand-in for the Play in-app review library (a store service): every request is granted at
// once, and a launched flow is printed and counted instead of shown.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {

    /** How many review flows were launched in this process. */
    public static int flowsLaunched;

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        System.out.println("ReviewManager: review flow launched");
        flowsLaunched++;
        return Tasks.forResult(null);
    }
}
