// Stand-in for the SDK's result of a handled action: an action handled at once leaves nothing pending.
package re.notifica.model;

public class NotificarePendingResult {
}
