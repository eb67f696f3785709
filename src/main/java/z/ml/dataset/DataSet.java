/*
 * Stores samples as two parallel lists, bufferX and bufferY, where index i in both lists is one
 * sample. A subclass fills the lists in load(), usually through a Formatter that turns each raw
 * Src record into an X and a Y. Callers then draw random samples through the shared ExRandom, with
 * or without repeats, either as XYPair arrays or as an XYArray of two typed arrays. Static helpers
 * convert between pair arrays and XYArray and split either form sequentially into test and train
 * parts sized in multiples of a gcd. Element classes and widths are read from the first element,
 * and clear(p) shuffles both lists together before dropping a proportion of them.
 */
package z.ml.dataset;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Queue;

import z.util.ds.imp.Numberable;
import z.util.ds.linear.ZArrayList;
import z.util.function.Stringer;
import z.util.lang.Lang;
import z.util.lang.annotation.Passed;
import z.util.lang.exception.IAE;
import z.util.math.ExRandom;
import z.util.math.Num;

/**
 * X is the input of one sample, Y is its target, and Src is the raw record type a Formatter reads.
 */
@Passed
public abstract class DataSet<X, Y, Src> implements XY,Serializable{

	/**
	 * One sample holding references to its input x and its target y; a null x or y makes the width
	 * and class methods throw.
	 */
	@Passed
    public static class XYPair<X,Y> implements XY,Serializable{
        public X x;
        public Y y;

        public XYPair(){ }

        public XYPair(X x, Y y){
            this.x=x;
            this.y=y;
        }

        /**
         * Width is the array length when x is an array, for example 4 for a double[4], and 0 when
         * Lang.isArray reports null, meaning x is not an array.
         */
        public int xWidth(){
            return Lang.isArray(x.getClass())==null ? 0:Array.getLength(x);
        }

        public int yWidth(){
            return Lang.isArray(y.getClass())==null ? 0:Array.getLength(y);
        }

        public Class xClass(){
            return x.getClass();
        }

        public Class yClass(){
            return y.getClass();
        }

        public void append(StringBuilder sb){
            sb.append("X=[").append(Lang.toString(x))
                    .append("], Y=[").append(Lang.toString(y)).append(']');
        }

        public String toString(){
            StringBuilder sb = new StringBuilder();
            append(sb);
            return sb.toString();
        }
    }

    @Passed
    public static class XYArray<X,Y> implements XY,Serializable{
        public X[] x;
        public Y[] y;

        public XYArray(){ }

        public XYArray(X[] xs, Y[] ys){
            // The equal-length check keeps every index valid in both arrays.
            if(xs.length!=ys.length) throw new IAE("xs.length!=ys.length");
            this.x=xs;
            this.y=ys;
        }

        public int length(){return x.length;}

        /**
         * Width and class come from element 0 alone, so on an empty XYArray these methods throw.
         */
        public int xWidth(){
            return Lang.isArray(x[0].getClass())==null ? 0:Array.getLength(x[0]);
        }

        public int yWidth(){
            return Lang.isArray(y[0].getClass())==null ? 0:Array.getLength(y[0]);
        }

        public Class xClass(){
            return x[0].getClass();
        }

        public Class yClass(){
            return y[0].getClass();
        }

        @Passed
        public void append(StringBuilder sb) {
            sb.append("XYArray\tlength = ").append(length());
            sb.append("\nxClazz = ").append(xClass()).append("\txWidth = ").append(xWidth());
            sb.append("\nyClazz = ").append(yClass()).append("\tyWidth = ").append(yWidth());

            // The Stringers are picked once from element 0's class and reused for every row, which
            // prints one line per sample.
            Stringer stringX = Lang.getStringer(xClass());
            Stringer stringY = Lang.getStringer(yClass());
            for (int i = 0; i < x.length; i++)
                sb.append("X=[").append(stringX.process(x[i]))
                        .append("], Y=[").append(stringY.process(y[i])).append("]\n");

        }

        public String toString(){
            StringBuilder sb = new StringBuilder();
            append(sb);
            return sb.toString();
        }
    }

    public static class TrainTestPairs<X,Y> implements Serializable{
        public XYPair<X,Y>[] train;
        public XYPair<X,Y>[] test;

        public TrainTestPairs(){}

        public TrainTestPairs(XYPair[] train, XYPair[] test){
            this.train=train;
            this.test=test;
        }
    }

    public static class TrainTestArray<X,Y> implements Serializable{
        public XYArray<X,Y> train;
        public XYArray<X,Y> test;

        public TrainTestArray(){}

        public TrainTestArray(XYArray train, XYArray test){
            this.train=train;
            this.test=test;
        }
    }

    /**
     * Copies each pair's x into a new array whose component type is xClazz, so double[].class with
     * 3 pairs gives a double[3][]. xClazz must be a reference type because the result is cast to
     * Object[], and an x that is not assignable to xClazz throws ArrayStoreException.
     */
    @Passed
    public static <T> T[] xArray(XYPair[] xyPairs, Class xClazz) {
        Object[] xs = (Object[]) Array.newInstance(xClazz, xyPairs.length);
        for (int i = 0; i < xyPairs.length; i++)
            xs[i] = xyPairs[i].x;
        return (T[]) xs;
    }

    @Passed
    public static <T> T[] yArray(XYPair[] xyPairs, Class yClazz) {
        Object[] ys = (Object[]) Array.newInstance(yClazz, xyPairs.length);
        for (int i = 0; i < xyPairs.length; i++)
            ys[i] = xyPairs[i].y;
        return (T[]) ys;
    }

    /**
     * Takes the component type from the first pair's x, so the input must not be empty and every x
     * must be assignable to that class.
     */
    public static <T> T[] xArray(XYPair[] xyPairs) {
        return xArray(xyPairs, xyPairs[0].x.getClass());
    }

    public static <T> T[] yArray(XYPair[] xyPairs) {
        return yArray(xyPairs, xyPairs[0].y.getClass());
    }

    /**
     * Builds both arrays in one pass, and both have xyPairs.length slots, so the XYArray length
     * check holds here.
     */
    @Passed
    public static XYArray toXYArray(XYPair[] xyPairs, Class xClazz, Class yClass) {
        Object[] xs = (Object[]) Array.newInstance(xClazz, xyPairs.length);
        Object[] ys = (Object[]) Array.newInstance(yClass, xyPairs.length);
        for (int i = 0; i < xyPairs.length; i++) {
            xs[i] = xyPairs[i].x;
            ys[i] = xyPairs[i].y;
        }
        return new XYArray(xs, ys);
    }

    public static XYArray toXYArray(XYPair[] xyPairs) {
        return toXYArray(xyPairs, xyPairs[0].x.getClass(), xyPairs[0].y.getClass());
    }

    /**
     * Wraps the existing element references in new pairs; no x or y object is copied.
     */
    @Passed
    public static XYPair[] toXYPairs(XYArray xyArray) {
        Object[] xs = xyArray.x;
        Object[] ys = xyArray.y;
        XYPair[] xyPairs = new XYPair[xs.length];
        for (int i = 0; i < xyPairs.length; i++)
            xyPairs[i] = new XYPair(xs[i], ys[i]);
        return xyPairs;
    }

    /**
     * Validates a split and returns both sizes, rounded down to multiples of gcd, packed into one
     * long by Num.toLong; callers read trainSize with Num.low32 and testSize with Num.high32. For
     * example, len 10, testp 0.25 and gcd 2 give testSize (int)2.5 = 2 and trainSize 8, and both
     * are already multiples of 2.
     */
    @Passed
    private static long checkBeforeSplit(int len, double testp, int gcd) {
        if (len < 2) throw new IAE("The xy.length can't less than 2");
        if (testp <= 0.) throw new IAE("The propotion of testSet must be positive");
        if (gcd <= 0) throw new IAE("The gcd of testSize and trainSize/ must be positive");

        // The cast truncates, and a testp of 1 or more leaves trainSize at 0 or below, which the
        // gcd checks reject.
        int testSize = (int) (testp * len);
        int trainSize = len - testSize;
        if (testSize < gcd) throw new IAE("testSize<gcd");
        if (trainSize < gcd) throw new IAE("trainSize>gcd");

        // Rounding can drop samples: len 7, testp 0.3 and gcd 2 give test 2 and train 5, and train
        // rounds down to 4, so the last sample goes unused.
        trainSize = trainSize / gcd * gcd;
        testSize = testSize / gcd * gcd;
        return Num.toLong(trainSize, testSize);
    }

    /**
     * The test part takes the first testSize samples and the train part takes the next trainSize;
     * anything after testSize + trainSize is left out.
     */
    @Passed
    private static TrainTestPairs packTrainTestPair(XYPair[] xy, int trainSize, int testSize) {
        XYPair[] test = new XYPair[testSize];
        XYPair[] train = new XYPair[trainSize];

        int i = 0;
        for (; i < testSize; i++)
            test[i] = xy[i];
        for (int j = 0; j < trainSize; j++, i++)
            train[j] = xy[i];
        return new TrainTestPairs(train, test);
    }

    /**
     * Uses the same layout as packTrainTestPair but builds four new arrays typed by xClazz and
     * yClazz.
     */
    @Passed
    private static TrainTestArray packTrainTestArray(XYArray xy, Class xClazz, Class yClazz, int trainSize, int testSize) {
        Object[] xs = xy.x;
        Object[] ys = xy.y;

        Object[] testX = (Object[]) Array.newInstance(xClazz, testSize);
        Object[] testY = (Object[]) Array.newInstance(yClazz, testSize);
        Object[] trainX = (Object[]) Array.newInstance(xClazz, trainSize);
        Object[] trainY = (Object[]) Array.newInstance(yClazz, trainSize);
        int i = 0;
        for (; i < testSize; i++) {
            testX[i] = xs[i];
            testY[i] = ys[i];
        }
        for (int j = 0; j < trainSize; j++, i++) {
            trainX[j] = xs[i];
            trainY[j] = ys[i];
        }

        return new TrainTestArray(new XYArray(trainX, trainY), new XYArray(testX, testY));
    }

    /*
     * sequential split: the leading samples form the test set, the following ones the train set;
     * shuffle the input beforehand if a random split is wanted
     */
    public static TrainTestPairs splitTrainTestPairs(XYPair[] xy, double testp, int gcd) {
        long size = checkBeforeSplit(xy.length, testp, gcd);
        return packTrainTestPair(xy, Num.low32(size), Num.high32(size));
    }

    public static TrainTestPairs splitTrainTestPairs(XYPair[] xy, double testp) {
        return splitTrainTestPairs(xy, testp, 1);
    }

    /**
     * xClazz and yClazz set the component types of the new train and test arrays, so every element
     * must be assignable to them.
     */
    public static TrainTestArray splitTrainTestArray(XYArray xy, double testp, int gcd, Class xClazz, Class yClazz) {
        long size = checkBeforeSplit(xy.x.length, testp, gcd);
        return packTrainTestArray(xy, xClazz, yClazz, Num.low32(size), Num.high32(size));
    }

    public static TrainTestArray splitTrainTestArray(XYArray xy, double testp, int gcd) {
        return splitTrainTestArray(xy, testp, gcd, xy.xClass(), xy.yClass());
    }

    public static TrainTestArray splitTrainTestArray(XYArray xy, double testp) {
        return splitTrainTestArray(xy, testp, 1, xy.xClass(), xy.yClass());
    }

    /**
     * bufferX and bufferY must stay the same length and in step; every method here that reorders
     * or removes elements changes both lists.
     */
    protected List<X> bufferX;
    protected List<Y> bufferY;
    protected ExRandom ran; //随机数生成器
    /**
     * Turns one Src record into an X and a Y; subclasses such as JDBCDataSet set it and use it
     * while loading.
     */
    protected Formatter<X,Y,Src> formatter;

    /*
     * bufferX != null,
     * bufferY != null
     */
    public DataSet(List bufferX, List bufferY){
    	// The lists are kept as given and not copied, so changes made through outside references
    	// show up in this set.
    	if(bufferX==null) throw new NullPointerException();
        if(bufferY==null) throw new NullPointerException();
    	
        this.bufferX=bufferX;
        this.bufferY=bufferY;
        this.ran=new ExRandom();
    }

    public DataSet(){
        // Defaults to two ZArrayList buffers, each created with argument 16.
        this(new ZArrayList(16), new ZArrayList(16));
    }

    public int number(){
        // Asks a Numberable buffer for number() instead of size(); only bufferX is consulted,
        // which relies on both buffers being in step.
        return bufferX instanceof Numberable? ((Numberable)bufferX).number() : bufferX.size();
    }

    public boolean isEmpty(){ return bufferX.isEmpty();}

    public int xWidth(){
        // Returns -1 on an empty buffer, 0 when the first element is not an array, and otherwise
        // that element's array length.
        if(bufferX.isEmpty()) return -1;
        X x0 =bufferX.get(0);
        return Lang.isArray(x0.getClass())==null ? 0: Array.getLength(x0);
    }

    public int yWidth(){
        if(bufferY.isEmpty()) return -1;
        Y y0 = bufferY.get(0);
        return Lang.isArray(y0.getClass())==null ? 0: Array.getLength(y0);
    }

    public Class xClass(){
        if(bufferX.isEmpty()) return null;
        return bufferX.get(0).getClass();
    }

    public Class yClass(){
        if(bufferY.isEmpty()) return null;
        return bufferY.get(0).getClass();
    }

    /**
     * use for subclass append information
     * @param sb
     */
    protected void coreAppend(StringBuilder sb){
        // Overriders should call super.coreAppend first, as JDBCDataSet does, so the shared lines
        // are kept.
        sb.append("\nnumber = ").append(number());
        sb.append("\nxClass = ").append(xClass()).append("\txWidth = ").append(xWidth());
        sb.append("\nyClass = ").append(yClass()).append("\tyWidth = ").append(yWidth());
        sb.append("\nbufferX = ").append(bufferX.getClass());
        sb.append("\nbufferY = ").append(bufferY.getClass());
    }

    public void append(StringBuilder sb){
        Class clazz = getClass();

        sb.append(clazz).append("============================================>");
        coreAppend(sb);
        sb.append("\n\n");
        if(isEmpty()) return; //不需要stringer
        Stringer stringX=Lang.getStringer(xClass());
        Stringer stringY=Lang.getStringer(yClass());
        // Prints at most the first 5 samples: with 3 samples len is 3, and with 200 samples it is
        // 5.
        int len, num = number();
        len = num<5 ? num : 5;
        for(int i=0;i<len;i++)
            sb.append("X=[").append(stringX.process(bufferX.get(i)))
            .append("], Y=[").append(stringY.process(bufferY.get(i))).append("]\n");
        sb.append(clazz).append("<============================================");
    }

    public String toString(){
        StringBuilder sb = new StringBuilder();
        append(sb);
        return sb.toString();
    }

    /**
     * load whole data into ram
     * return number of loading samples
     */
    public abstract int load();

    public void clear(){
        bufferX.clear();
        bufferY.clear();
    }

    /**
     * For a Queue, n elements are taken from the head with remove(); for other lists the last n
     * indices are removed one at a time from the end, so 5 elements with n 2 lose index 4 and then
     * index 3.
     */
    private static void removeTail(List list, int n) {
        if(list instanceof Queue){
            Queue q = (Queue)list;
            for(int i = 0; i < n; i++) q.remove();
            return;
        }

        // end is computed once, and removing from the back leaves lower indices in place, so end -
        // i still names the current last element.
        int end = (list instanceof Numberable ? ((Numberable)list).number() : list.size()) - 1;
        for(int i = 0; i < n; i++) list.remove(end - i);
    }

    /**
     * make p propotions into ExRandom sequence, and clear them
     * @param p
     */
    public void clear(double p) {
        if(p<=0) throw new IAE("The propotion to clear must be positive");

        //洗牌
        int num = number();
        // n is the count to drop: 10 samples with p 0.25 give n 2, while p 0.05 gives 0, which
        // becomes 1 so that at least one sample is removed.
        int n = (int) (p * num); //clear num
        int up = num - 1;
        if(n == 0) n = 1;
        // Each pass swaps sample i with a randomly indexed one at or below it, in both buffers
        // together, keeping x and y paired. The whole set is shuffled, so the n samples that
        // removeTail takes, from the tail or from the head of a Queue, are a random pick.
        for(int i = up; i > 0; i--){
            int index = ran.nextInt(i);
            X x1 = bufferX.get(index);
            X x2 = bufferX.get(i);
            bufferX.set(index, x2);
            bufferX.set(i, x1);
            Y y1 = bufferY.get(index);
            Y y2 = bufferY.get(i);
            bufferY.set(index, y2);
            bufferY.set(i, y1);
        }
        removeTail(bufferX, n);
        removeTail(bufferY, n);
    }

    /**
     * This is the shared precondition of the sampling methods: a positive size and a loaded,
     * non-empty set.
     */
    protected void checkBeforeLoad(int size){
        if(size<=0) throw new IAE("The size of returned Value must be positive");
        if(isEmpty()) throw new RuntimeException("The DataSet is empty, load data first");
    }

    /**
     * Each of the size draws is independent, so a sample can appear more than once; the pairs
     * share element references with the buffers.
     */
    protected XYPair[] xyPairsRepeat(int size, int up){
        XYPair[] xy = new XYPair[size];
        for(int i = 0; i < size; i++){
            int index =ran.nextInt(up);
            xy[i]=new XYPair(bufferX.get(index),bufferY.get(index));
        }
        return xy;
    }

    protected XYPair[] xyParisNoRepeat(int size, int up){
        XYPair[] xy = new XYPair[size];
        // The indices come from a single ran.nextNRIntVector(size, up) call, which is the path
        // xyPairs takes when repeats are not allowed.
        int[] index=ran.nextNRIntVector(size, up);
        for(int i = 0; i < size; i++)
            xy[i]=new XYPair(bufferX.get(index[i]),bufferY.get(index[i]));
        return xy;
    }

    /**
     * return XYPairs sampled from DataSet
     * @param size
     * @param repeat  allow repeat
     */
    public XYPair[] xyPairs(int size,boolean repeat){
        checkBeforeLoad(size);

        // up is number()-1, the last valid index, and it is passed to the sampler as its bound.
        int up =number()-1;
        return repeat?xyPairsRepeat(size, up) : xyParisNoRepeat(size, up);
    }

    public XYPair[] xyPairs(int size){return xyPairs(size, true);}

    /**
     * Makes the same independent draws as xyPairsRepeat but stores them in arrays typed by xClazz
     * and yClazz, so each buffered element must be assignable to those types.
     */
    protected XYArray xyArrayRepeat(int size, int up, Class xClazz, Class yClazz){
        X[] xs = (X[]) Array.newInstance(xClazz, size);
        Y[] ys = (Y[]) Array.newInstance(yClazz, size);

        for(int i = 0; i < size; i++) {
            int index = ran.nextInt(up);
            xs[i] = bufferX.get(index);
            ys[i] = bufferY.get(index);
        }
        return new XYArray(xs, ys);
    }

    protected XYArray xyArrayNoRepeat(int size, int up, Class xClazz, Class yClazz){
        X[] xs = (X[]) Array.newInstance(xClazz, size);
        Y[] ys = (Y[]) Array.newInstance(yClazz, size);
        for(int i = 0, index[] = ran.nextNRIntVector(size, up); i < size; i++){
            xs[i] = bufferX.get(index[i]);
            ys[i] = bufferY.get(index[i]);
        }
        return new XYArray(xs, ys);
    }

    public XYArray xyArray(int size,boolean repeat, Class xClazz, Class yClazz){
        checkBeforeLoad(size);
        int up = number()-1;
        return repeat ? xyArrayRepeat(size, up, xClazz, yClazz) : xyArrayNoRepeat(size, up,xClazz, yClazz);
    }

    public XYArray xyArray(int size,boolean repeat){
        // The component types come from the first buffered x and y.
        return xyArray(size, repeat, bufferX.get(0).getClass(), bufferY.get(0).getClass());
    }

    public XYArray xyArray(int size){
        return xyArray(size, true, bufferX.get(0).getClass(), bufferY.get(0).getClass());
    }

    /**
     * Both methods get the same Src record for one sample, and JDBCDataSet skips a record when
     * either method returns null.
     */
    public static interface Formatter<X,Y, Src> {
        public X formatX(Src src) throws Exception;
        public Y formatY(Src src) throws Exception;
    }
}
