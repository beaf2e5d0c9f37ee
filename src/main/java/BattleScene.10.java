import java.util.Vector;
import javax.microedition.lcdui.Image;

public class BattleScene implements Screen {

    // 图片
    Image mapImage;
    Image battleBackImage;
    Image focusImage;

    byte mode=0;
    byte state2;         // 动画状态2

    byte state;          // 动画状态
    // 动画中用到的变量
    Vector commands;     // 动画脚本
    byte commandIndex;   // 脚本索引
    public static byte mapIndex;
    byte difficulty;
    /** 动画中用到的属性 **/
    public static Unit[] playerUnits; //我方单位
    public static Unit[] enemyUnits; //敌方单位
    byte attackType;     // 攻击方式
    int damage;         // 伤害力
    byte animStep2;       // 动画计数
    public static int tick2;
    boolean isVictory;       // 是否由我方先攻
    byte enemyIndex;          // 正在被攻的敌方单位
    byte enemyIndex2;         // 我方出战单位
    boolean autoBattle;
    byte bonusId;        // 防御加成类型
    int enemyDamage;    // 敌方伤害力
    int playerDamage;   // 我方伤害力

    /**
     * 得到动画脚本
     */
    private void buildBattleScript(int a,int b,boolean flag) {
        int gongjiWuqi = -1;
        // The images are dropped only when coming from screen 0.
        if(ScreenManager.fromScreenId==0)
        {
            mapImage=null;
            battleBackImage=null;
            focusImage=null;
        }
        // These fields are reset here, but the damage values below are written to locals of the
        // same name, so these fields stay -1.
        playerDamage=-1;
        enemyDamage=-1;
        enemyIndex2=(byte)a;
        enemyIndex=(byte)b;
        /** 将各角色的可使用的武器定义 **/
        if(enemyUnits[b].weaponSlot!=-1){
            if((enemyUnits[b].weapons[enemyUnits[b].weaponSlot].id>=0)
                    &&enemyUnits[b].weapons[enemyUnits[b].weaponSlot].id<=45){
                enemyUnits[b].subWeaponSlot=-1;
            }
            else{
                enemyUnits[b].subWeaponSlot=enemyUnits[b].weaponSlot;
                enemyUnits[b].weaponSlot=-1;
            }
        }
        else{
            if(enemyUnits[b].subWeaponSlot!=-1){
                if((enemyUnits[b].weapons[enemyUnits[b].subWeaponSlot].id>=46)
                        &&enemyUnits[b].weapons[enemyUnits[b].subWeaponSlot].id<=65){
                    enemyUnits[b].weaponSlot=-1;
                }
                else{
                    enemyUnits[b].weaponSlot=enemyUnits[b].subWeaponSlot;
                    enemyUnits[b].subWeaponSlot=-1;
                }
            }
        }
        /** 数据传入脚本 **/
        commands.removeAllElements();
        commands.addElement(""+pickCountByType(mapIndex));
        commands.addElement(""+playerUnits[a].roleId);
        /* 确定武器 */
        if(playerUnits[a].weaponSlot!=-1){
            gongjiWuqi = playerUnits[a].weapons[playerUnits[a].weaponSlot].id;
            commands.addElement(""+gongjiWuqi);
            commands.addElement("-1");
        }else if(playerUnits[a].subWeaponSlot!=-1){
            gongjiWuqi = playerUnits[a].weapons[playerUnits[a].subWeaponSlot].id;
            commands.addElement("-1");
            commands.addElement(""+gongjiWuqi);
        }
        else{
            commands.addElement("-1");
            commands.addElement("-1");
        }
        if(playerUnits[a].armorSlot!=-1){
            commands.addElement(""+playerUnits[a].equips[playerUnits[a].armorSlot].id);
        }else{
            commands.addElement("-1");
        }
        if(playerUnits[a].accessorySlot!=-1){
            commands.addElement(""+playerUnits[a].equips[playerUnits[a].accessorySlot].id);
        }else{
            commands.addElement("-1");
        }
        fillEntries(gongjiWuqi);
        // This is reset so an unarmed enemy does not inherit the player's weapon id in its
        // fillEntries call.
        gongjiWuqi = -1;
        commands.addElement(""+enemyUnits[b].roleId);
        if(enemyUnits[b].weaponSlot!=-1){
            gongjiWuqi = enemyUnits[b].weapons[enemyUnits[b].weaponSlot].id;
            commands.addElement(""+gongjiWuqi);
            commands.addElement("-1");
        }else if(enemyUnits[b].subWeaponSlot!=-1){
            gongjiWuqi = enemyUnits[b].weapons[enemyUnits[b].subWeaponSlot].id;
            commands.addElement("-1");
            commands.addElement(""+gongjiWuqi);
        }
        else{
            commands.addElement("-1");
            commands.addElement("-1");
        }
        if(enemyUnits[b].armorSlot!=-1){
            commands.addElement(""+enemyUnits[b].equips[enemyUnits[b].armorSlot].id);
        }else{
            commands.addElement("-1");
        }
        if(enemyUnits[b].accessorySlot!=-1){
            commands.addElement(""+enemyUnits[b].equips[enemyUnits[b].accessorySlot].id);
        }else{
            commands.addElement("-1");
        }
        fillEntries(gongjiWuqi);
        // 开始战斗
        commands.addElement("startBattle");
        // Each turn block is "player" or "enemy", followed by an attack type and then a damage
        // value. Attack type "1" is the doubled-attack strike, "0" is a normal hit and "3" is a
        // miss. A miss always carries damage "0". Every branch closes with "end".
        isVictory=flag;
        if(flag)
        {
            commands.addElement("player");
            // The doubled strike counts attack twice against defence once. For example, attack 30
            // against defence 20 gives 60-20=40, where a normal hit would give 30-20=10. Negative
            // results are clamped to 0.
            if(GameMidlet.randomInt(0,100,0)<=MathUtil.criticalRate(playerUnits[a]))// 彻底击败之一击!!
            {
                commands.addElement("1");
                int playerDamage = MathUtil.attackPower(playerUnits[a])*2-
                        MathUtil.defensePower(enemyUnits[b]);
                if (playerDamage<0) {
                    playerDamage=0;
                }
                commands.addElement(""+playerDamage);
                if(playerDamage>=enemyUnits[b].hp){
                    commands.addElement("end");
                }
                // 如果敌人没有武器的话，就可以直接结束攻击
                else if(enemyUnits[b].weaponSlot==-1&&
                        enemyUnits[b].subWeaponSlot==-1){
                    commands.addElement("end");
                }
                else{
                    commands.addElement("enemy");
                    // Skill 8 on the player blocks both the enemy's doubled strike and its normal
                    // hit. Against skill 8 the enemy counter always falls through to a miss.
                    if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                            (enemyUnits[b])&&
                            playerUnits[a].skill!=8)// 我方有技8则不受此一击
                    {
                        // 敌人的彻底击败之一击
                        commands.addElement("1");
                        // A player with skill 2 takes exactly 10 from this counter no matter the
                        // attack and defence values, and skill 2 is checked before skill 5, so the
                        // quarter cut never applies to it. The same order holds in every
                        // enemy-damage block below.
                        int fangyuPower;
                        if(playerUnits[a].skill==2){
                            fangyuPower=10;
                        }else{
                            fangyuPower=MathUtil.attackPower(enemyUnits[b])*2-
                                    MathUtil.defensePower(playerUnits[a]);
                            if (fangyuPower<0) {
                                fangyuPower=0;
                            }
                            // Skill 5 quarters the damage after the clamp, using integer division,
                            // so 13 becomes 3 and anything below 4 becomes 0.
                            if(playerUnits[a].skill==5){
                                fangyuPower/=4;
                            }
                        }
                        commands.addElement(""+fangyuPower);
                    }
                    else if(GameMidlet.randomInt(0,100, 0)<MathUtil.hitRate
                            (enemyUnits[b],playerUnits[a])&&
                            playerUnits[a].skill!=8)// 我方有技8则必避
                    {
                        // 敌人的一击成功
                        commands.addElement("0");
                        int fangyuPower;
                        if(playerUnits[a].skill==2){
                            fangyuPower=10;
                        }else{
                            fangyuPower=MathUtil.attackPower(enemyUnits[b])-
                                    MathUtil.defensePower(playerUnits[a]);
                            if (fangyuPower<0) {
                                fangyuPower=0;
                            }
                            if(playerUnits[a].skill==5){
                                fangyuPower/=4;
                            }
                        }
                        commands.addElement(""+fangyuPower);
                    }
                    else{
                        // 被我方闪躲
                        commands.addElement("3");
                        commands.addElement("0");
                    }
                    commands.addElement("end");
                }
            }
            else if(GameMidlet.randomInt(0,100, 0)>=
                    MathUtil.hitRate(playerUnits[a],enemyUnits[b])&&
                    playerUnits[a].skill!=9) //我方有技9则必中
            {
                commands.addElement("3");
                commands.addElement("0");
                /** 判断敌人方是否可反击 **/
                if(enemyUnits[b].weaponSlot==-1&&
                        enemyUnits[b].subWeaponSlot==-1){
                    commands.addElement("end");
                }
                else{
                    commands.addElement("enemy");
                    if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                            (enemyUnits[b])&&
                            playerUnits[a].skill!=8)
                    {
                        // 彻底击败之一击
                        commands.addElement("1");
                        int fangyuPower;
                        if(playerUnits[a].skill==2){
                            fangyuPower=10;
                        }else{
                            fangyuPower=MathUtil.attackPower(enemyUnits[b])*2-
                                    MathUtil.defensePower(playerUnits[a]);
                            if (fangyuPower<0) {
                                fangyuPower=0;
                            }
                            if(playerUnits[a].skill==5){
                                fangyuPower/=4;
                            }
                        }
                        commands.addElement(""+fangyuPower);
                    }
                    else if(GameMidlet.randomInt(0,100, 0)<=MathUtil.hitRate
                            (enemyUnits[b],playerUnits[a])&&
                            playerUnits[a].skill!=8)
                    {
                        // 命中
                        commands.addElement("0");
                        int fangyuPower;
                        if(playerUnits[a].skill==2){
                            fangyuPower=10;
                        }else{
                            fangyuPower=MathUtil.attackPower(enemyUnits[b])-
                                    MathUtil.defensePower(playerUnits[a]);
                            if (fangyuPower<0) {
                                fangyuPower=0;
                            }
                            if(playerUnits[a].skill==5){
                                fangyuPower/=4;
                            }
                        }
                        commands.addElement(""+fangyuPower);
                    }
                    else{
                        // 无效
                        commands.addElement("3");
                        commands.addElement("0");
                    }
                }
                // This "end" sits after the if/else, so the armed-enemy path gets a single "end"
                // and the unarmed path gets two. The second one is read only if the script is
                // stepped again.
                commands.addElement("end");
            }
            else // 需要计算伤害力
            {
                /** 对敌方攻击 **/
                commands.addElement("0");
                int playerDamage = MathUtil.attackPower(playerUnits[a]) -
                        MathUtil.defensePower(enemyUnits[b]);
                if (playerDamage<0) {
                    playerDamage=0;
                }
                commands.addElement(""+playerDamage);

                /** 判断敌人是否被击倒 **/
                if(playerDamage>=enemyUnits[b].hp){
                    commands.addElement("end");
                }
                else{
                    /** 敌人未被击倒,判断敌人是否可以还击 **/
                    if(enemyUnits[b].weaponSlot==-1&&
                            enemyUnits[b].subWeaponSlot==-1){
                        commands.addElement("end");
                    }
                    else{
                        /** 敌人可反击,去算敌人所攻击我们的伤害力 **/
                        commands.addElement("enemy");
                        if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                                (enemyUnits[b])&&
                                playerUnits[a].skill!=8)// 我方有技8则不受此一击
                        {
                            // 彻底击败之一击
                            commands.addElement("1");
                            int fangyuPower;
                            if(playerUnits[a].skill==2){
                                fangyuPower=10;
                            }else{
                                fangyuPower=MathUtil.attackPower(enemyUnits[b])*2-
                                        MathUtil.defensePower(playerUnits[a]);
                                if (fangyuPower<0) {
                                    fangyuPower=0;
                                }
                                if(playerUnits[a].skill==5){
                                    fangyuPower/=4;
                                }
                            }
                            commands.addElement(""+fangyuPower);
                        }
                        else if(GameMidlet.randomInt(0,100, 0)<=MathUtil.hitRate
                                (enemyUnits[b],playerUnits[a])&&playerUnits[a].skill!=8)
                        {
                            // 命中
                            commands.addElement("0");
                            int fangyuPower;
                            if(playerUnits[a].skill==2){
                                fangyuPower=10;
                            }else{
                                fangyuPower=MathUtil.attackPower(enemyUnits[b])-
                                        MathUtil.defensePower(playerUnits[a]);
                                if (fangyuPower<0) {
                                    fangyuPower=0;
                                }
                                if(playerUnits[a].skill==5){
                                    fangyuPower/=4;
                                }
                            }
                            commands.addElement(""+fangyuPower);
                        }
                        else{
                            // 无效
                            commands.addElement("3");
                            commands.addElement("0");
                        }
                    }
                    commands.addElement("end");
                }
            }
        }
        else
        {
            // 敌方先攻
            commands.addElement("enemy");
            //攻击!
            if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                    (enemyUnits[b])&&
                    playerUnits[a].skill!=8)// 我方有技8则不受此一击
            {
                commands.addElement("1");
                int fangyuPower;
                if(playerUnits[a].skill==2){
                    fangyuPower=10;
                }else{
                    // A bonusId of 1 raises the player's defence by a third and 2 lowers it by a
                    // third, using integer division. With attack 25 and defence 30, bonus 1 gives
                    // 50-(30+10)=10, bonus 2 gives 50-(30-10)=30, and no bonus gives 50-30=20.
                    if(bonusId==1){
                        fangyuPower=MathUtil.attackPower(enemyUnits[b])*2-
                                (MathUtil.defensePower(playerUnits[a])+
                                        MathUtil.defensePower(playerUnits[a])/3);
                    }else if(bonusId==2){
                        fangyuPower=MathUtil.attackPower(enemyUnits[b])*2-
                                (MathUtil.defensePower(playerUnits[a])-
                                        MathUtil.defensePower(playerUnits[a])/3);
                    }else{
                        fangyuPower=MathUtil.attackPower(enemyUnits[b])*2-
                                MathUtil.defensePower(playerUnits[a]);
                    }
                    if (fangyuPower<0) {
                        fangyuPower=0;
                    }
                    if(playerUnits[a].skill==5){
                        fangyuPower/=4;
                    }
                }
                commands.addElement(""+fangyuPower);

                // Damage is compared with current hp before it is applied, so the script ends here
                // if the hit will knock the player out. The player never gets a counterattack
                // after a lethal enemy strike.
                if(fangyuPower>=playerUnits[a].hp){
                    commands.addElement("end");
                }
                else if((playerUnits[a].weaponSlot==-1&&
                        playerUnits[a].subWeaponSlot==-1)
                        ||bonusId==1){
                    commands.addElement("end");
                }
                else{
                    commands.addElement("player");
                    if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                            (playerUnits[a]))
                    {
                        commands.addElement("1");
                        int playerDamage = MathUtil.attackPower(playerUnits[a])*2-
                                MathUtil.defensePower(enemyUnits[b]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);
                    }
                    else if(GameMidlet.randomInt(0,100, 0)> MathUtil.hitRate
                            (playerUnits[a],enemyUnits[b])&&
                            playerUnits[a].skill!=9)
                    {
                        commands.addElement("3");
                        commands.addElement("0");
                    }
                    else{
                        commands.addElement("0");
                        int playerDamage = MathUtil.attackPower(playerUnits[a])-
                                MathUtil.defensePower(enemyUnits[b]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);
                    }
                    commands.addElement("end");
                }
            }
            else if(GameMidlet.randomInt(0,100, 0)<
                    MathUtil.hitRate(enemyUnits[b],playerUnits[a])&&
                    playerUnits[a].skill!=8)
            {
                commands.addElement("0");
                int fangyuPower;
                if(playerUnits[a].skill==2){
                    fangyuPower=10;
                }else{
                    if(bonusId==1){
                        fangyuPower=MathUtil.attackPower(enemyUnits[b])-
                                (MathUtil.defensePower(playerUnits[a])+
                                        MathUtil.defensePower(playerUnits[a])/3);
                    }else if(bonusId==2){
                        fangyuPower=MathUtil.attackPower(enemyUnits[b])-
                                (MathUtil.defensePower(playerUnits[a])-
                                        MathUtil.defensePower(playerUnits[a])/3);
                    }else{
                        fangyuPower=MathUtil.attackPower(enemyUnits[b])-
                                MathUtil.defensePower(playerUnits[a]);
                    }
                    if (fangyuPower<0) {
                        fangyuPower=0;
                    }
                    if(playerUnits[a].skill==5){
                        fangyuPower/=4;
                    }
                }
                commands.addElement(""+fangyuPower);

                if(fangyuPower>=playerUnits[a].hp){
                    commands.addElement("end");
                }
                else if((playerUnits[a].weaponSlot==-1&&
                        playerUnits[a].subWeaponSlot==-1)
                        ||bonusId==1){
                    commands.addElement("end");
                }
                else{
                    commands.addElement("player");
                    if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                            (playerUnits[a]))
                    {
                        commands.addElement("1");
                        int playerDamage = MathUtil.attackPower(playerUnits[a])*2-
                                MathUtil.defensePower(enemyUnits[b]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);

                    }
                    else if(GameMidlet.randomInt(0,100, 0)> MathUtil.hitRate
                            (playerUnits[a],enemyUnits[b])&&
                            playerUnits[a].skill!=9)
                    {
                        commands.addElement("3");
                        commands.addElement("0");
                    }
                    else{
                        commands.addElement("0");
                        int playerDamage = MathUtil.attackPower(playerUnits[a])-
                                MathUtil.defensePower(enemyUnits[b]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);
                    }
                    commands.addElement("end");
                }
            }
            else
            {
                commands.addElement("3");
                commands.addElement("0");

                if((playerUnits[a].weaponSlot==-1&&
                        playerUnits[a].subWeaponSlot==-1)
                        ||bonusId==1){
                    commands.addElement("end");
                }
                else{
                    commands.addElement("player");
                    if(GameMidlet.randomInt(0,100, 0)<= MathUtil.criticalRate
                            (playerUnits[a]))
                    {
                        commands.addElement("1");
                        int playerDamage = MathUtil.attackPower(playerUnits[a])*2-
                                MathUtil.defensePower(enemyUnits[b]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);

                    }
                    else if(GameMidlet.randomInt(0,100, 0)> MathUtil.hitRate
                            (playerUnits[a],enemyUnits[b])&&
                            playerUnits[a].skill!=9)
                    {
                        commands.addElement("3");
                        commands.addElement("0");
                    }
                    else{
                        commands.addElement("0");
                        int playerDamage = MathUtil.attackPower(playerUnits[a])-
                                MathUtil.defensePower(enemyUnits[b]);
                        if (playerDamage<0) {
                            playerDamage=0;
                        }
                        commands.addElement(""+playerDamage);
                    }
                    commands.addElement("end");
                }
            }
        }
        // Playback restarts from the first entry of the script, header included.
        state = 0;
        commandIndex = 0;
    }

    /**
     * 执行战斗
     */
    private void advanceBattle() {
        // This runs one step per call. Damage is applied to hp only after its animation finishes,
        // not when the script is built.
        String command = "";
        switch (state) {
            case 0:
                // Matching uses endsWith, so header values and "startBattle" fall through here.
                // Each unmatched entry is skipped one call at a time until a turn token or "end"
                // is reached. On "end" the index still advances, so a further call reads past it.
                command = commands.elementAt(commandIndex).toString();
                if (command.endsWith("player")) {
                    state = 1;
                    difficulty = 0;
                } else if (command.endsWith("enemy")) {
                    state = 5;
                    difficulty = 0;
                } else if (command.endsWith("end")) {
                    state2=0;
                    System.gc();
                }
                commandIndex++;
                break;
                /* 我方攻击阶段 */
            case 1:
                /** 取得攻击方式 **/
                command = commands.elementAt(commandIndex).toString();
                attackType = (byte) Integer.parseInt(command);
                commandIndex++;
                command = commands.elementAt(commandIndex).toString();
                damage = Integer.parseInt(command);
                commandIndex++;
                // Both attack animations count from 5 up to 25, which takes 20 ticks. The other
                // states count from 0.
                animStep2 = 5;
                state = 2;
                break;
                /* 敌方攻击阶段 */
            case 5:
                /** 取得攻击方式 **/
                command = commands.elementAt(commandIndex).toString();
                attackType = (byte) Integer.parseInt(command);
                commandIndex++;
                command = commands.elementAt(commandIndex).toString();
                damage = Integer.parseInt(command);
                commandIndex++;
                animStep2 = 5;
                state = 6;
                break;
            case 2:
                // 5*5 is 25, the same limit that case 6 writes directly.
                if (animStep2 < 5*5) {
                    animStep2++;
                    break;
                }
                animStep2 = 0;
                state = 4;
                break;
            case 6:
                if (animStep2 < 25) {
                    animStep2++;
                    break;
                }
                state = 8;
                animStep2 = 0;
                break;
            // Nothing in this method ever sets state to 7 or 3. Both just wait out a count and
            // then hand off to the damage states 8 and 4.
            case 7:
                if (animStep2 < 40) {
                    animStep2++;
                    break;
                }
                state = 8;
                animStep2 = 0;
                break;
            // State 8 applies damage to the player and state 4 applies it to the enemy. Both clamp
            // hp at 0 so it never goes negative. A "3" miss carries damage 0, so hp stays
            // unchanged.
            case 8:
                if (animStep2 < 30) {
                    animStep2++;
                    break;
                }
                /* 造成伤害 */
                if (playerUnits[enemyIndex2].hp - damage < 0) {
                    playerUnits[enemyIndex2].hp = 0;
                }
                else{
                    playerUnits[enemyIndex2].hp -= damage;
                }
                state = 0;
                animStep2 = 0;
                break;
            case 4:
                if (animStep2 < 40) {
                    animStep2++;
                    break;
                }
                /* 造成伤害 */
                if (enemyUnits[enemyIndex].hp - damage < 0) {
                    enemyUnits[enemyIndex].hp = 0;
                }
                else{
                    enemyUnits[enemyIndex].hp -= damage;
                }
                state = 0;
                animStep2 = 0;
                break;
            case 3:
                if (animStep2 < 30) {
                    animStep2++;
                    break;
                }
                state = 4;
                animStep2 = 0;
                break;
        }
    }


}
