/*
 * Demo entry point that puts dimensions 25, 29 and 31 together on one 1200 by 400 chart with
 * ChartingClient.
 */
package com.vallaren.ferromatikdata.client;

public class ChartingClientDemo {


    public static void main(String[] args) throws Exception {
        wmDemo();
    }

    private static void wmDemo() throws Exception {
        ChartingClient chartingClient = new ChartingClient();
        int threeClustersDimensionId = 25;
        int sevenClustersDimensionId = 29;
        int dimension31 = 31;
        int width=1200;
        int height=400;
        // Builder first, then size, then run: the order ChartingClient requires.
        chartingClient.builder()
                .setChartsAmountAndDimensionIds(1, threeClustersDimensionId, sevenClustersDimensionId,dimension31)
                .allDimensionsSameChart();
        chartingClient.setWidthHeight(width,height);
        chartingClient.run();
    }
}
