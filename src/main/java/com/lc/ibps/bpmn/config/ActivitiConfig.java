/*
 * Spring configuration that builds the Activiti process engine on the application's data source
 * and exposes its services as beans. processEngineConfiguration returns an anonymous subclass
 * whose buildProcessEngine first lets the engine build and update its schema, then rewrites a
 * fixed set of foreign keys to cascade on delete. processEngine wraps that configuration in a
 * factory bean, and each of the five service bean methods takes the resulting engine, so every
 * service comes from the same engine.
 */
package com.lc.ibps.bpmn.config;

import javax.sql.DataSource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

/** The process engine on the application's DataSource and transaction manager */
@Configuration
public class ActivitiConfig {
	// the engine's foreign keys to executions and tasks cascade, as BpmDataProvider's clearing deletes an instance's executions in one
	// statement (H2's engine script has no cascade): table, key, column, table referred to
	private static final String[][] CASCADE_KEYS = { { "ACT_RU_EXECUTION", "ACT_FK_EXE_PROCINST", "PROC_INST_ID_", "ACT_RU_EXECUTION" },
			{ "ACT_RU_EXECUTION", "ACT_FK_EXE_PARENT", "PARENT_ID_", "ACT_RU_EXECUTION" }, { "ACT_RU_EXECUTION", "ACT_FK_EXE_SUPER", "SUPER_EXEC_", "ACT_RU_EXECUTION" },
			{ "ACT_RU_IDENTITYLINK", "ACT_FK_TSKASS_TASK", "TASK_ID_", "ACT_RU_TASK" }, { "ACT_RU_IDENTITYLINK", "ACT_FK_IDL_PROCINST", "PROC_INST_ID_", "ACT_RU_EXECUTION" },
			{ "ACT_RU_TASK", "ACT_FK_TASK_EXE", "EXECUTION_ID_", "ACT_RU_EXECUTION" }, { "ACT_RU_TASK", "ACT_FK_TASK_PROCINST", "PROC_INST_ID_", "ACT_RU_EXECUTION" },
			{ "ACT_RU_VARIABLE", "ACT_FK_VAR_EXE", "EXECUTION_ID_", "ACT_RU_EXECUTION" }, { "ACT_RU_VARIABLE", "ACT_FK_VAR_PROCINST", "PROC_INST_ID_", "ACT_RU_EXECUTION" },
			{ "ACT_RU_EVENT_SUBSCR", "ACT_FK_EVENT_EXEC", "EXECUTION_ID_", "ACT_RU_EXECUTION" } };

	@Bean
	public SpringProcessEngineConfiguration processEngineConfiguration(DataSource dataSource, PlatformTransactionManager transactionManager) {
		// The subclass is created in place so that the key rewrite runs right after the engine is
		// built, when its tables exist.
		SpringProcessEngineConfiguration config = new SpringProcessEngineConfiguration() {
			@Override
			public ProcessEngine buildProcessEngine() {
				ProcessEngine engine = super.buildProcessEngine();
				JdbcTemplate jdbc = new JdbcTemplate(dataSource);
				for (String[] key : CASCADE_KEYS) {
					// Dropping with IF EXISTS before adding lets this run on every start, whether
					// the key is the engine's original one, already cascading, or absent.
					jdbc.execute("ALTER TABLE " + key[0] + " DROP CONSTRAINT IF EXISTS " + key[1]);
					// Every row references ID_. For example, the ACT_FK_TASK_EXE row gives ALTER
					// TABLE ACT_RU_TASK ADD CONSTRAINT ACT_FK_TASK_EXE FOREIGN KEY (EXECUTION_ID_)
					// REFERENCES ACT_RU_EXECUTION (ID_) ON DELETE CASCADE.
					jdbc.execute("ALTER TABLE " + key[0] + " ADD CONSTRAINT " + key[1] + " FOREIGN KEY (" + key[2] + ") REFERENCES " + key[3] + " (ID_) ON DELETE CASCADE");
				}
				return engine;
			}
		};
		config.setDataSource(dataSource);
		config.setTransactionManager(transactionManager);
		// With "true", the engine creates missing tables and updates existing ones while it is
		// built, which the rewrite above relies on.
		config.setDatabaseSchemaUpdate("true");
		// With both executors off, no timers or asynchronous jobs are run in the background by the
		// engine.
		config.setJobExecutorActivate(false);
		config.setAsyncExecutorEnabled(false);
		return config;
	}

	@Bean
	public ProcessEngineFactoryBean processEngine(SpringProcessEngineConfiguration config) {
		ProcessEngineFactoryBean factory = new ProcessEngineFactoryBean();
		factory.setProcessEngineConfiguration(config);
		return factory;
	}

	@Bean
	public RepositoryService repositoryService(ProcessEngine engine) {
		return engine.getRepositoryService();
	}

	@Bean
	public RuntimeService runtimeService(ProcessEngine engine) {
		return engine.getRuntimeService();
	}

	@Bean
	public TaskService taskService(ProcessEngine engine) {
		return engine.getTaskService();
	}

	@Bean
	public HistoryService historyService(ProcessEngine engine) {
		return engine.getHistoryService();
	}

	@Bean
	public ManagementService managementService(ProcessEngine engine) {
		return engine.getManagementService();
	}
}
