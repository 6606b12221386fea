package screen;

/** Bus event: show the dialog that sends the player back to the lobby. */
public class BackToLobbyEvent {
}
