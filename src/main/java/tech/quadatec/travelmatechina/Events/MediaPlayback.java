package tech.quadatec.travelmatechina.Events;

/**
 * A change of the audio player: status is one of "play", "resume", "pause", "stop", "finish",
 * "buffer", "duration" and "position". The int values are set only for the status they belong to
 * (duration and position in milliseconds).
 */
public class MediaPlayback {
  private String  status;
  private boolean triggeredCriticalError;
  private int     bufferPercentage;
  private int     duration;
  private int     position;

  public MediaPlayback(String status) {
    this.status = status;
  }

  public MediaPlayback(String status, boolean triggeredCriticalError) {
    this.status                 = status;
    this.triggeredCriticalError = triggeredCriticalError;
  }

  public String getStatus() {
    return this.status;
  }

  public boolean hasTriggeredCriticalError() {
    return this.triggeredCriticalError;
  }

  public int getBufferPercentage() {
    return this.bufferPercentage;
  }

  public void setBufferPercentage(int bufferPercentage) {
    this.bufferPercentage = bufferPercentage;
  }

  public int getDuration() {
    return this.duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public int getPosition() {
    return this.position;
  }

  public void setPosition(int position) {
    this.position = position;
  }
}
