package com.renvotia.app.data.lx

import kotlin.text.MatchResult

// Replacement used while preprocessing a plugin: prefixes the second capture group with "var"
internal val varDeclarationReplacement: (MatchResult) -> CharSequence = { "var" + it.groupValues[2] }
