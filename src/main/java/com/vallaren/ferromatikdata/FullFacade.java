/*
 * Runs the whole pipeline for a configured set of machines: it generates the dataset files under a
 * path prefix, runs anomaly detection with paths built from that prefix, and then writes metadata.
 * main configures N machines and calls generate(). A setUp method must run before generate(),
 * because generate() reads every field it sets.
 */
package com.vallaren.ferromatikdata;

import com.vallaren.ferromatikdata.anomalydetector.AnomalyDetectorFacade;
import com.vallaren.ferromatikdata.anomalydetector.ClusterRandomizer;
import com.vallaren.ferromatikdata.anomalydetector.MetadataFacade;
import com.vallaren.ferromatikdata.client.GeneratorFacade;
import com.vallaren.ferromatikdata.core.GeneratorTask;
import com.vallaren.ferromatikdata.core.Machines;

public class FullFacade {

  /**
   * The metadata machine set can be larger than the two sets used for data generation and anomaly
   * detection.
   */
  private Machines machinesToGenerateMetadata;
  private Machines machinesToGenerateData;
  private Machines machinesToFindAnomalies;

  private double probabilityThreshold;
  private String filePathPrefix;
  private int dataPointCount;

  public static void main(String... args) throws Exception {
    FullFacade facade = new FullFacade();
    facade.setUpNMachines(10);
    facade.generate();
  }

  /**
   * Uses the same machine set for all three roles.
   */
  private void setUpOneMachine() throws Exception {
    probabilityThreshold = 0.005;
    dataPointCount = 308;
    filePathPrefix = "./src/main/resources/published_datasets/molding_machine_308dp";
    machinesToGenerateMetadata = Machines.newOneMachineDefault();
    machinesToGenerateData = machinesToGenerateMetadata;
    machinesToFindAnomalies = machinesToGenerateMetadata;
  }

  private void setUpNMachines(int n) throws Exception {
    dataPointCount = 10;
    // With n=10 and 10 data points, the prefix ends in 10molding_machine_10dp. Each output file
    // adds its own suffix to this prefix.
    filePathPrefix = String.format("./src/main/resources/published_datasets/%dmolding_machine_%ddp", n, dataPointCount);
    probabilityThreshold = 0.005;
    machinesToGenerateMetadata = Machines.newNMachinesDefault(ClusterRandomizer.newDefault(), 1000, 0);
    // Data generation and anomaly detection both use subset(0, n) of the metadata machine set.
    machinesToFindAnomalies = machinesToGenerateMetadata.subset(0, n);
    machinesToGenerateData = machinesToFindAnomalies;
  }

  private void generate() throws Exception {
    GeneratorFacade.generateAllFiles(filePathPrefix,
        GeneratorTask.newGeneratorTask(machinesToGenerateData, dataPointCount));

    // Runs after file generation and is given the .csv and .anomalies.nt paths built from the same
    // prefix.
    AnomalyDetectorFacade facade = new AnomalyDetectorFacade(filePathPrefix + ".csv",
        filePathPrefix + ".anomalies.nt",
        machinesToFindAnomalies,
        probabilityThreshold);
    facade.run();

    // Metadata covers the full machine set from which the other two sets were taken.
    MetadataFacade.writeMetadataToFile(filePathPrefix + ".metadata.nt",
        machinesToGenerateMetadata, true, probabilityThreshold);
  }
}
