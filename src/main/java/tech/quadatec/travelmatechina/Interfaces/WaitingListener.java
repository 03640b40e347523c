package tech.quadatec.travelmatechina.Interfaces;

/**
 * Told of a long task's progress in percent and of its result code when it ends.
 */
public interface WaitingListener {
    void onProgressUpdated(int progress);

    void onCompletion(int result);
}
