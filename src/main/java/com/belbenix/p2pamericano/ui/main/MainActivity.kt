/*
 * Has no body of its own; the splash tests know it only by class name, as the activity started
 * after loading.
 */
package com.belbenix.p2pamericano.ui.main

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
