/*
 * Empty abstract base type that declares no fields or methods.
 */
package evrelio.application.networking;

public abstract class BaseResponse {
}
