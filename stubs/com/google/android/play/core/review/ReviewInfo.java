// Stand-in for the Play in-app review library (a store service): a granted review request.
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {
    }
}
