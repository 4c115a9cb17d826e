package com.welmenix.manager26.ui.shell

/** Tabs of the main shell; [Home] comes first. */
internal enum class MainTab { Home, Profile }
