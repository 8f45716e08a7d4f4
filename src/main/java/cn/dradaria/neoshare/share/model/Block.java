/*
 * Describes one chunk of a file split into blocks: its index, its start and end positions, whether
 * it is the last block, and a state that starts at 1.
 */
package cn.dradaria.neoshare.share.model;

/**
 * 分块信息管理
 */
public class Block {
    
    /**
     * 起始结束地址
     */
    private long startPosition, endPosition;

    /**
     * 是否为最后一块
     */
    private boolean bLast;

    /**
     * Position of this block in the sequence.
     */
    private int index;
    /**
     * 状态，初始为1
     */
    private int state;
    
    
    /**
     * The state is always 1 after construction, and nothing in the class changes it, so every
     * Block prints state=1.
     */
    public Block(int index, long startPosition, long endPosition,
            boolean bLast) {
        super();
        this.index = index;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.bLast = bLast;
        //init state
        this.state = 1;
    }

    /**
     * 重写toString方法
     * @return startPosition开始位置
     *          endPosition结束位置
     *          bLast是否为结尾
     *          index
     *          state状态
     */
    @Override
    public String toString() {
        // The fields can only be read through this string, since the class has no getters.
        return "Block{" +
                "startPosition=" + startPosition +
                ", endPosition=" + endPosition +
                ", bLast=" + bLast +
                ", index=" + index +
                ", state=" + state +
                '}';
    }
}
