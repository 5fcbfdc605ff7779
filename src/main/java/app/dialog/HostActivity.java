package app.dialog;

/** An activity that a WebHandler in mode 1 reports to. */
public interface HostActivity {
}
