package com.example.sensors

/**
 * Estado premium del usuario: sin comprobar, Lite o Premium
 */
enum class IsPremium {
   NONCHECKED, LITE, PREMIUM
}
