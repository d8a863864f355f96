/*
 * Sets the Compose content once in onCreate: a Material theme around the navigation graph, which
 * receives a remembered NavController.
 */
package com.daldezo.facepage

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.navigation.compose.rememberNavController
import com.daldezo.facepage.ui.navigation.FacePageNavGraph

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // rememberNavController keeps the same controller across recompositions of this
                // content.
                FacePageNavGraph(rememberNavController())
            }
        }
    }
}
