/*
 * Runs NotificationManager.reload on a separate named thread and discards any exception it throws.
 */
package notification;

class UpdateThread extends Thread {
    final NotificationManager manager;
    
    UpdateThread(final NotificationManager manager, final String name) {
        super(name);
        this.manager = manager;
    }
    
    @Override
    public void run() {
        try {
            this.manager.reload();
        }
        catch (Exception ex) {}
    }
}
