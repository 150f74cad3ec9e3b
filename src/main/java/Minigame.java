public final class Minigame {
    public void confirm() {
    }
}
