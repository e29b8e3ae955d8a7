// Stand-in for Play in-app review's ReviewInfo: the permission to show one review flow.
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
