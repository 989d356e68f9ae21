package com.sysalin.gbsonkale.ui;

import android.app.Activity;

public class DetailActivity extends Activity {
}
