// Stand-in for the host platform's task message handler: hears the messages a task sends while it runs.
package kd.bos.schedule.api;

public interface MessageHandler {

    void onMessage(String message);
}
