package com.aldaza.dy.ui.theme

import androidx.compose.ui.graphics.Color

// 抖音深色风格调色板
val DyBlack        = Color(0xFF0A0A0A)   // 全局背景
/**
 * Every value is opaque ARGB (alpha 0xFF), so these colours never blend with whatever lies
 * beneath.
 */
val DySurface      = Color(0xFF161823)   // 表面色
val DyCard         = Color(0xFF252632)   // 次级表面
val DyAccent       = Color(0xFFFE2C55)   // 珊瑚粉（主强调）
val DyAccent2      = Color(0xFF25F4EE)   // 青色（第二强调）
val DyTextPrimary  = Color(0xFFF1F1F2)   // 主文字
val DyTextSecondary= Color(0xFF8A8B91)   // 次要文字
