package com.quadarix.atiende.ui.theme

// Los colores de Tema.kt con el nombre con que los leen las pantallas.
val bosque = Bosque; val menta = Menta; val teal = Teal; val cielo = Cielo; val lila = Lila
val mandarina = Mandarina; val coral = Coral; val verde = Verde; val gris = Gris
