/*
 * Static factories for GeneratorTask objects with one or two initial entries. The one-machine and
 * two-machine variants share a FerromatikDataSetModel that is deserialized once when the class is
 * initialised. newOneMachineTask and newTaskEntry instead wrap a caller-supplied model in a
 * default MachineModel.
 */
package com.vallaren.ferromatikdata;

import com.vallaren.ferromatikdata.client.FerromatikDatasetModelFacade;
import com.vallaren.ferromatikdata.core.GeneratorTask;
import com.vallaren.ferromatikdata.core.GeneratorTaskEntry;
import com.vallaren.ferromatikdata.core.MachineModel;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;

public class GeneratorTasks {

  /**
   * Loaded during class initialisation, so a deserialization failure shows up on the first call to
   * any factory here, including those that take their own model.
   */
  private static final FerromatikDataSetModel model = FerromatikDatasetModelFacade.deserializeDefault();

  private GeneratorTasks() {

  }

  public static GeneratorTask new2MachinesGenerationTask(int dataPointCount) {
    GeneratorTask generatorTask = new GeneratorTask();
    // The two entries differ only in their third constructor argument.
    generatorTask.addInitialEntry(new GeneratorTaskEntry(model, dataPointCount, 59));
    generatorTask.addInitialEntry(new GeneratorTaskEntry(model, dataPointCount, 60));
    return generatorTask;
  }

  public static GeneratorTask new1MachineGenerationTask(int dataPointCount) {
    GeneratorTask generatorTask = new GeneratorTask();
    generatorTask.addInitialEntry(new GeneratorTaskEntry(model, dataPointCount, 59));
    return generatorTask;
  }

  public static GeneratorTask newOneMachineTask(int dataPointCount, FerromatikDataSetModel ferromatikDataSetModel) {
    GeneratorTask generatorTask = new GeneratorTask();
    generatorTask.addInitialEntry(newTaskEntry(dataPointCount, ferromatikDataSetModel));
    return generatorTask;
  }

  /**
   * Wraps the given model in MachineModel's default configuration. No third argument is passed,
   * unlike the entries built from the shared model.
   */
  public static GeneratorTaskEntry newTaskEntry(int dataPointCount, FerromatikDataSetModel ferromatikDataSetModel) {
    MachineModel model = MachineModel.newDefaultMachineModel(ferromatikDataSetModel);
    return new GeneratorTaskEntry(model, dataPointCount);
  }

}
