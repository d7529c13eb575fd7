// Stand-in for a messaging library's producer: computes a result, or fails.
package messaging;

public interface ResultProducer {
    Object produce() throws Exception;
}
