/**
 * A colour given by its red, green and blue parts, 0 to 255 each.
 */
final class RgbColor {
    RgbColor(int red, int green, int blue) {
    }
}
