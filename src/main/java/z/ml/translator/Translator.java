package z.ml.translator;

/**
 * 数据  输入/预测结果  翻译接口
 * 
 * @param <IX>
 * @param <OX>
 * @param <IY>
 * @param <OY>
 */
public interface Translator<IX,OX,IY,OY> {
	/**
	 * 输入数据  翻译
	 * 
	 * @param obj
	 * @return
	 */
	public OX translateX(IX obj);

	/**
	 * 预测结果  翻译
	 * 
	 * @param vec
	 * @return
	 */
	public OY translateY(IY vec);
}
