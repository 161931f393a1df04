/*
 * Runs a PowerShell script that lists SQL Server databases in a backup location, allowing at most
 * one discovery per client request id at a time. discoverMssqlDb validates the request, registers
 * a Future for its id in SingleBlockingMap and blocks on it. The task copies the script resources
 * into a temporary directory, runs them, parses comma-separated output lines and deletes the
 * directory. cancelMssqlDiscoveryExecution interrupts the Future for an id, then waits until the
 * blocked caller has removed that id from the map in its finally block.
 */
package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.MssqlDiscoveryRequest;
import com.valnetra.gi_agent.model.db.discovery.MssqlDiscovery;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MssqlDiscoveryService {

    private static final Logger logger = LoggerFactory.getLogger(MssqlDiscoveryService.class);
    /**
     * A cached pool: each concurrent discovery gets its own thread, and idle threads are reused.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Holds at most one Future per client request id. The middle type parameter is the Callable
     * handed to executor::submit.
     */
    private final SingleBlockingMap<String, Callable<Set<MssqlDiscovery>>, Future<Set<MssqlDiscovery>>> runningProcesses = new SingleBlockingMap<>();
    private final ProcessService processService;

    @Inject
    public MssqlDiscoveryService(ProcessService processService) {
        this.processService = processService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    public Set<MssqlDiscovery> discoverMssqlDb(MssqlDiscoveryRequest request) {
        logger.debug("discoverMssqlDb request {}", request);

        // Credentials are required only when the flag is explicitly false; a null flag skips both
        // checks.
        if (Boolean.FALSE.equals(request.getIsLocalBackupFolder())) {
            if (StringUtils.isEmpty(request.getBackupLogin())) {
                throw new AgentException("backup login should not be empty");
            }
            if (StringUtils.isEmpty(request.getBackupPassword())) {
                throw new AgentException("backup password should not be empty");
            }
        }

        // The callable is built even when rejected, but it is submitted only when no Future is
        // registered for the id. A rejected duplicate throws before the try, so its finally never
        // removes the running request's entry.
        if (!runningProcesses.computeIfAbsent(request.getClientRequestId(), discoveryTask(request), executor::submit)){
            throw new AgentException(MessageFormat.format("Mssql discovery process has been already scheduled for ClientRequestId {0}",
                    request.getClientRequestId()));
        }

        logger.debug("Mssql discovery execution task by ClientRequestId {} has been started", request.getClientRequestId());

        try {
            Future<Set<MssqlDiscovery>> runningTask = runningProcesses.peek(request.getClientRequestId());
            // Blocks the request thread until the script finishes, fails or is cancelled.
            Set<MssqlDiscovery> dbs = runningTask.get();
            logger.debug("Mssql discovery execution task by ClientRequestId {} has been finished and found {} databases",
                    request.getClientRequestId(), dbs.size());
            return dbs;
        } catch (InterruptedException | CancellationException ex) {
            throw new AgentException(MessageFormat.format("Mssql discovery process for ClientRequestId ''{0}'' has been stopped by another request"
                    , request.getClientRequestId()));
        } catch (ExecutionException e) {
            // The cause is the AgentException built inside the task, so only its message reaches
            // the caller.
            throw new AgentException(MessageFormat.format("Mssql discovery process failed due to internal excpetion ''{0}''", e.getCause().getMessage()));
        } finally {
            // Removing the entry here, on every outcome, frees the id for a new request and ends
            // the wait loop in waitUntilExecutionInterrupted.
            runningProcesses.poll(request.getClientRequestId());
            logger.debug("Running process for Mssql discovery has been removed from internal map");
        }
    }

    public void cancelMssqlDiscoveryExecution(String clientRequestId) throws InterruptedException {
        logger.debug("cancelMssqlDiscoveryExecution clientRequestId {}", clientRequestId);

        Future<Set<MssqlDiscovery>> runningTask = runningProcesses.peek(clientRequestId);

        if (runningTask != null) {
            // A Future that is already finished or cancelled is left alone. Its entry goes away
            // when discoverMssqlDb's finally runs.
            if (!runningTask.isCancelled() && !runningTask.isDone()) {
                runningTask.cancel(true);
                waitUntilExecutionInterrupted(clientRequestId);
            } else {
                logger.debug("Running task for Mssql discovery by clientRequestId{} either is already canceled or is done", clientRequestId);
            }
        } else {
            logger.debug("Running task for Mssql discovery by clientRequestId{} either has been already done or not yet started", clientRequestId);
        }
    }

    private void waitUntilExecutionInterrupted(String clientRequestId) throws InterruptedException {

        // Polls once a second with no upper bound. peek recreates an empty queue for an id no
        // longer in the map, so the loop ends as soon as the entry has been removed.
        while (runningProcesses.peek(clientRequestId) != null) {
            Thread.sleep(1000L);
        }

        logger.debug("Thread of running Mssql discovery has already been finished or already interrupted by other process");
    }

    private Callable<Set<MssqlDiscovery>> discoveryTask(MssqlDiscoveryRequest request) {
        return () -> {

            // cancel(true) only sets the worker thread's interrupt flag, so the task checks it
            // between steps and stops at the next checkpoint.
            isTaskInterrupted();

            // Keeps the script's output order and drops repeated entries.
            Set<MssqlDiscovery> result = new LinkedHashSet<>();
            Path scriptsDirectoryPath = null;

            try {

                isTaskInterrupted();

                scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();

                isTaskInterrupted();

                File wrapperFile = processService.copyResourceFile("mssql/mssql_discovery_database_list.ps1",
                        scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_discovery_database_list.ps1");
                File sqlFile = processService.copyResourceFile("mssql/mssql_discovery_database_list.sql",
                        scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_discovery_database_list.sql");

                isTaskInterrupted();

                // A null login or password becomes an empty string. The password is quoted once
                // here so the same text can be masked in the log below.
                String quotedPassword = quoteArgument(request.getBackupPassword() == null ? "" : request.getBackupPassword());
                // MessageFormat turns each doubled quote into a literal single quote. As a result,
                // every argument after the wrapper path reaches PowerShell as a single-quoted
                // string, and the two flags are passed as 1 or 0.
                String commandArguments = MessageFormat.format(
                        "{0} ''{1}'' ''{2}'' ''{3}'' ''{4}'' ''{5}'' ''{6}'' ''{7}''",
                        wrapperFile.getAbsolutePath(),
                        quoteArgument(sqlFile.getAbsolutePath()),
                        quoteArgument(request.getBackupLocation()),
                        quoteArgument(request.getBackupLogin() == null ? "" : request.getBackupLogin()),
                        quotedPassword,
                        quoteArgument(Constants.getFullInstanceName(request.getInstanceName())),
                        BooleanUtils.toInteger(request.getIsLocalBackupFolder()),
                        BooleanUtils.toInteger(request.getIsCopyOnly())
                );

                isTaskInterrupted();

                // keep the backup password out of the log
                String loggedArguments = StringUtils.isEmpty(quotedPassword) ? commandArguments
                        : commandArguments.replace(quotedPassword, "******");
                logger.debug("Mssql discovery command for execution {}", loggedArguments);

                String commandOutput = CommandLineExecutor.executeCommandLine(commandArguments);

                logger.debug("Mssql discovery command execution output {}", commandOutput);

                isTaskInterrupted();

                // Any error line reported by PowerShell aborts the whole discovery, even if some
                // databases were listed.
                if (!(processService.getPowerShellErrorLines(commandOutput)).isEmpty()) {
                    throw new AgentException(MessageFormat.format("Error on Mssql discovery execution, command output: ''{0}'' ", commandOutput));
                }

                MssqlDiscovery instance;

                String[] foundDbs = commandOutput.split("\\r?\\n");

                for (String database : foundDbs) {
                    isTaskInterrupted();
                    try {
                        String[] dbParts = database.split(",");
                        // Only lines with exactly three non-blank comma-separated fields count.
                        // For example, "a","b","42" becomes MssqlDiscovery("a", "b", 42) once
                        // double quotes are stripped. Blank lines and other shapes are skipped
                        // silently.
                        if (dbParts.length == 3 && StringUtils.isNotBlank(dbParts[0]) && StringUtils.isNotBlank(dbParts[1]) && StringUtils.isNotBlank(dbParts[2])) {
                            instance = new MssqlDiscovery(
                                    dbParts[0].replaceAll("\"", ""),
                                    dbParts[1].replaceAll("\"", ""),
                                    Long.parseLong(dbParts[2].replaceAll("\"", ""))
                            );
                            result.add(instance);
                        }
                    } catch (Exception e) {
                        // A third field that is not a whole number fails Long.parseLong. That line
                        // is logged and skipped without failing the discovery.
                        logger.warn("Could not parse and define Mssql db in discovery process for line {} due to error {}", database, e.getMessage());
                    }
                }

                isTaskInterrupted();

            } catch (InterruptedException ex) {
                logger.info("Current Mssql discovery execution has been stopped by another request");
                // Restores the interrupt status before rethrowing so the executor sees the
                // interruption.
                Thread.currentThread().interrupt();
                throw ex;
            } catch (Exception e) {
                // Every other failure, including the AgentException from the PowerShell error
                // check above, is rewrapped with only its message.
                throw new AgentException (MessageFormat.format("Could  not process Mssql discovery due to exception: {0}", e.getMessage()));
            } finally {
                try {
                    // Runs on success, failure and interruption, so the copied script files never
                    // outlive the task.
                    if (null != scriptsDirectoryPath && scriptsDirectoryPath.toAbsolutePath().toFile().exists()) {
                        FileUtils.deleteDirectory(scriptsDirectoryPath.toAbsolutePath().toFile());
                    }
                } catch (IOException e) {
                    logger.error("Cannot remove directory ''{}'', error: {}", scriptsDirectoryPath.toAbsolutePath().toFile(), e.getMessage(), e);
                }
            }

            return result;
        };
    }

    /**
     * For example, O'Brien becomes O''Brien. The typographic single-quote characters are doubled
     * too, and null is returned unchanged.
     */
    private static String quoteArgument(String value) {
        if (value == null) {
            return null;
        }
        // inside a single-quoted PowerShell string every single-quote character is written twice
        return value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
    }

    private void isTaskInterrupted() throws InterruptedException {

        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();
    }


    /**
     * Maps each key to a queue of capacity one, so a key holds at most one value. The queue also
     * serves as that key's lock.
     */
    private static class SingleBlockingMap <K, R, V> {

        private final Map<K, ArrayBlockingQueue<V>> map = new ConcurrentHashMap<>();

        private BlockingQueue<V> getQueue(K key) {
            return map.computeIfAbsent(key,k -> new ArrayBlockingQueue<>(1));
        }

        public boolean computeIfAbsent(K key, R arg, Function<? super R,? extends V> mappingFunction) {

            Queue<V> queue = getQueue(key);

            // Locking the queue makes the empty check and the offer atomic, so two requests with
            // the same id cannot both submit a task.
            synchronized (queue) {

                if (queue.isEmpty()) {
                    // The mapping function runs while the lock is held.
                    queue.offer(mappingFunction.apply(arg));
                    return true;
                }

                return false;
            }
        }

        public V poll(K key) {
            // Removes the whole entry before taking the value, so a later computeIfAbsent for the
            // key starts with a fresh empty queue.
            ArrayBlockingQueue<V> queue = map.remove(key);
            return queue == null? null : queue.poll();
        }

        public V peek(K key) {
            // For an unknown key, this creates an empty queue in the map as a side effect and
            // returns null.
            return getQueue(key).peek();
        }
    }
}
