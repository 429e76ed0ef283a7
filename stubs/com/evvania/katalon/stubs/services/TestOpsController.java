/*
 * Stand-in for the TestOps server's execution and project API: answers from a small data store of its own, a JSON
 * file {"executions": [...], "teams": [...], "projects": [...]} (fields of AnalyticsExecution, of the Team below
 * and of AnalyticsProject) named by the system property below, else .metadata/testops-data.json in the workspace.
 * No file means an empty store. Each query is computed from the store; a quick integration adds a team and a
 * project to an organization that has none.
 */
package com.evvania.katalon.stubs.services;

import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.AnalyticsStatistics;
import com.evvania.katalon.testops.core.model.AnalyticsTeam;
import com.evvania.katalon.testops.core.model.exception.AnalyticsApiException;
import com.evvania.katalon.testops.core.services.ITestOpsController;
import com.evvania.katalon.util.collections.Pair;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Platform;

public class TestOpsController implements ITestOpsController {

    /** System property: the data store's file. */
    public static final String DATA_FILE_PROPERTY = "com.evvania.katalon.testops.dataFile";

    private static class DataStore {
        List<AnalyticsExecution> executions = new ArrayList<>();

        List<Team> teams = new ArrayList<>();

        List<AnalyticsProject> projects = new ArrayList<>();
    }

    private record Team(Long id, String name, Long organizationId) {
    }

    @Override
    public Pair<AnalyticsTeam, AnalyticsProject> getQuickIntegrationTeamAndProject(Long organizationId)
            throws AnalyticsApiException {
        if (organizationId == null) {
            throw new AnalyticsApiException("No TestOps organization is given");
        }
        DataStore store = load();
        Team team = store.teams.stream().filter(each -> organizationId.equals(each.organizationId())).findFirst()
                .orElse(null);
        if (team == null) {
            team = new Team(store.teams.stream().mapToLong(Team::id).max().orElse(0) + 1, "Default team",
                    organizationId);
            store.teams.add(team);
        }
        Long teamId = team.id();
        AnalyticsProject project = store.projects.stream().filter(each -> teamId.equals(each.getTeamId()))
                .findFirst().orElse(null);
        if (project == null) {
            project = new AnalyticsProject(
                    store.projects.stream().mapToLong(AnalyticsProject::getId).max().orElse(0) + 1,
                    "Default project", teamId);
            store.projects.add(project);
        }
        try {
            Files.writeString(getFile().toPath(), new Gson().toJson(store), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AnalyticsApiException("The TestOps data cannot be written: " + e.getMessage(), e);
        }
        return Pair.of(new AnalyticsTeam(team.id(), team.name()), project);
    }

    @Override
    public List<AnalyticsExecution> getCompletedExecutions(Long projectId, int limit) throws AnalyticsApiException {
        return latest(completed(projectId), limit);
    }

    @Override
    public List<AnalyticsExecution> getCompletedExecutionTestSuite(Long projectId, String testSuitePath,
            String testSuiteName, int limit) throws AnalyticsApiException {
        return latest(completed(projectId).filter(execution -> Objects.equals(execution.getTestSuitePath(), testSuitePath)
                && Objects.equals(execution.getTestSuiteName(), testSuiteName)), limit);
    }

    @Override
    public AnalyticsStatistics getProjectStatisticsInLast7Days(Long projectId) throws AnalyticsApiException {
        long to = System.currentTimeMillis();
        long from = to - Duration.ofDays(7).toMillis();
        AnalyticsStatistics statistics = new AnalyticsStatistics(from, to);
        completed(projectId).filter(endedBetween(from, to)).forEach(execution -> statistics
                .add(execution.getTotalTests(), execution.getPassedTests(), execution.getFailedTests(),
                        execution.getErrorTests()));
        return statistics;
    }

    @Override
    public AnalyticsStatistics getTotalExecutionsStatistics(Long projectId) throws AnalyticsApiException {
        long to = System.currentTimeMillis();
        long from = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        AnalyticsStatistics statistics = new AnalyticsStatistics(from, to);
        completed(projectId).filter(endedBetween(from, to)).forEach(execution -> statistics.add(1,
                "PASSED".equals(execution.getStatus()) ? 1 : 0, "FAILED".equals(execution.getStatus()) ? 1 : 0,
                "ERROR".equals(execution.getStatus()) ? 1 : 0));
        return statistics;
    }

    private static Predicate<AnalyticsExecution> endedBetween(long from, long to) {
        return execution -> execution.getEndTime() >= from && execution.getEndTime() <= to;
    }

    private static List<AnalyticsExecution> latest(Stream<AnalyticsExecution> executions, int limit) {
        return executions.sorted(Comparator.comparing(AnalyticsExecution::getEndTime).reversed()).limit(limit)
                .toList();
    }

    private Stream<AnalyticsExecution> completed(Long projectId) throws AnalyticsApiException {
        if (projectId == null) {
            throw new AnalyticsApiException("No TestOps project is given");
        }
        return load().executions.stream().filter(execution -> projectId.equals(execution.getProjectId()))
                .filter(AnalyticsExecution::isCompleted);
    }

    private static File getFile() {
        String configured = System.getProperty(DATA_FILE_PROPERTY);
        return configured != null ? new File(configured)
                : new File(Platform.getInstanceLocation().getURL().getFile(), ".metadata/testops-data.json");
    }

    private DataStore load() throws AnalyticsApiException {
        File file = getFile();
        if (!file.isFile()) {
            return new DataStore();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            DataStore store = new Gson().fromJson(reader, DataStore.class);
            return store != null ? store : new DataStore();
        } catch (IOException | JsonParseException e) {
            throw new AnalyticsApiException("The TestOps data cannot be read: " + e.getMessage(), e);
        }
    }
}
