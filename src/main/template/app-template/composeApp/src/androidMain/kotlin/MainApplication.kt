package packageName

import android.app.Application

class MainApplication : Application()
