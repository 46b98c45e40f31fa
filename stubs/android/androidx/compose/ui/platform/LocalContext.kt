// Stand-in for Jetpack Compose for Android's LocalContext, which no registry here serves: the
// desktop Compose artifacts lack it. androidx.activity.compose.setContent provides the activity.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
