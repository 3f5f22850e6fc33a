/*
 * Base for import steps that share one provider accessor, one EventBatch and one
 * ImportConfiguration. All three are fixed at construction and exposed through getters, and
 * subclasses such as ReminderProcessor run their provider calls through getResolver.
 */
package tk.beldavio.ical.processor._import;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.tools.provider.ProviderAccessor;

public class AbstractMicroProcessor {

    /**
     * The logger name is fixed, so every subclass logs under this class's name.
     */
    protected static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.processor._import.AbstractMicroProcessor");

    private ProviderAccessor resolver;
    private EventBatch eventBatch;

    private ImportConfiguration configuration;

    public AbstractMicroProcessor(ProviderAccessor resolver, EventBatch eventBatch, ImportConfiguration configuration) {
        this.eventBatch = eventBatch;
        this.configuration = configuration;
        this.resolver = resolver;
    }

    public EventBatch getEventBatch() {
        return eventBatch;
    }

    public ImportConfiguration getConfiguration() {
        return configuration;
    }

    public ProviderAccessor getResolver() {
        return resolver;
    }
}
