package io.soundboard.cam

// Een camera in de keuzelijst: het id voor de CameraManager en de naam die je ziet.
class CamChoice(val id: String, val label: String)
