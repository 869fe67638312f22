package com.quadavan.blackscreenrefreshattention

// Boot broadcast sent by HTC devices on quick boot.
private const val ACTION_QUICKBOOT_POWERON = "com.htc.intent.action.QUICKBOOT_POWERON"
