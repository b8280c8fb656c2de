/**
 * A scene that the canvas runs. Nothing is called through it.
 */
interface Scene {
}
