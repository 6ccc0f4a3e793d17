p='/work/main/src/main/java/com/velsalin/rolo/ApplicationNekt.java'
s=open(p).read()
add='''
    /**
     * Records an analytics event the server asked to be told about, off the main thread; the
     * recorded events are sent when the network is next up (WorkerInternetReceiver).
     */
    public void queueEvent(final String eventId) {
        eventQueue.execute(new Runnable() {
            @Override
            public void run() {
                EventDao.getInstance().logEvent(eventId);
            }
        });
    }
'''
i=s.rstrip().rfind('}')
s=s[:i].rstrip('\n')+'\n'+add+'}\n'
s=s.replace("    private static ApplicationNekt instance;\n","    private static ApplicationNekt instance;\n    private final ExecutorService eventQueue = Executors.newSingleThreadExecutor();\n",1)
s=s.replace("import com.velsalin.rolo.Notifications.NotificationUtils;\n","import com.velsalin.rolo.Notifications.NotificationUtils;\nimport com.velsalin.rolo.contacts2.EventDao;\n\nimport java.util.concurrent.ExecutorService;\nimport java.util.concurrent.Executors;\n",1)
open(p,'w').write(s)
