/*
 * Plain package-private holder grouping one image view and three text views.
 */
package com.valvitra;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	ImageView mImageView;
	TextView mTextView;
	TextView mNickName;
	TextView mDistance;
}
